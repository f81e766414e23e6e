/*
 * Holds one route's identity, owning company, display text, access role and archive counts, both
 * zero by default.
 */
package ru.garvatix.app.model

data class RouteSummary(
    val id: String,
    val companyId: String,
    val title: String,
    val description: String,
    val accessRole: AccessRole,
    val archiveLoadedCount: Int = 0,
    val archiveTotalCount: Int = 0
)
