/*
 * Identifies where updates come from: the Play listing or a web download page.
 */
package ru.garvatix.app.updates

enum class UpdateChannel { APK, PLAY }
