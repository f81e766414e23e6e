/*
 * Pairs the current dark-mode flag with a callback that changes it.
 */
package ru.garvatix.app.ui.theme

data class Appearance(val dark: Boolean, val setDark: (Boolean) -> Unit)
