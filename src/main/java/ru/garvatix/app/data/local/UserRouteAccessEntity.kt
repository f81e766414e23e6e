package ru.garvatix.app.data.local

/**
 * Each entry links one user to one route with its own role string.
 */
data class UserRouteAccessEntity(
    val userId: String,
    val routeId: String,
    val role: String,
)
