/*
 * One shift change: who handed over, who took over, and when.
 */
package ru.garvatix.app.data.local

data class ShiftHandoff(
    val previousName: String,
    val nextName: String,
    val happenedAtEpochMillis: Long,
)
