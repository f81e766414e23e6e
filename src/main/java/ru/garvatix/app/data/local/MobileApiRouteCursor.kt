/*
 * Holds the two paging cursors of one route, where null means none yet.
 */
package ru.garvatix.app.data.local

data class MobileApiRouteCursor(
    val cursor: String? = null,
    val archiveCursor: String? = null,
)
