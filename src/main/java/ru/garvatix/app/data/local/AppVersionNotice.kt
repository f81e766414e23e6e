/*
 * Carries the version text that a stored update notice refers to.
 */
package ru.garvatix.app.data.local

data class AppVersionNotice(
    val androidVersion: String
)
