/*
 * Links one user to one route with the AccessRole granted there.
 */
package ru.garvatix.app.model

data class UserRouteAccess(
    val userId: String,
    val routeId: String,
    val role: AccessRole
)
