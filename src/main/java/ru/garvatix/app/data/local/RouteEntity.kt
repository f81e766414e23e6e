package ru.garvatix.app.data.local

/**
 * Route record; companyId links it to a company.
 */
data class RouteEntity(
    val id: String,
    val companyId: String,
    val title: String,
    val description: String,
)
