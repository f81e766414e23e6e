package ru.garvatix.app.ui.screens

/**
 * What the player shows: times are in milliseconds, and a duration of 0 means not known yet.
 */
data class RecordingPlaybackState(
    val preparing: Boolean = false,
    val playing: Boolean = false,
    val failed: Boolean = false,
    val duration: Int = 0,
    val position: Int = 0,
)
