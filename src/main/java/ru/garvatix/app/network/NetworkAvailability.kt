/*
 * Connectivity states reported by detect, whose shown paths return only GLOBAL or OFFLINE.
 */
package ru.garvatix.app.network

enum class NetworkAvailability {
    CHECKING,
    GLOBAL,
    MAIL_ONLY,
    OFFLINE
}
