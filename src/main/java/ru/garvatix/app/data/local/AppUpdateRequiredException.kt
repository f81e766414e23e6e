/*
 * Illegal-state error that carries the required version and also embeds it in its message.
 */
package ru.garvatix.app.data.local

class AppUpdateRequiredException(
    val version: String,
) : IllegalStateException("Необходимо обновить приложение до версии $version")
