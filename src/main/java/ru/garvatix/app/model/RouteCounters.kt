/*
 * Holds three counts: new, in-progress and done.
 */
package ru.garvatix.app.model

data class RouteCounters(
    val newCount: Int,
    val inProgressCount: Int,
    val doneCount: Int,
)
