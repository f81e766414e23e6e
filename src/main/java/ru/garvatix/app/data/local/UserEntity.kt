package ru.garvatix.app.data.local

/**
 * Initials are a stored field here, not derived from fullName.
 */
data class UserEntity(
    val id: String,
    val fullName: String,
    val role: String,
    val companyId: String,
    val initials: String,
)
