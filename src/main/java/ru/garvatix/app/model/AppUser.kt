/*
 * Describes a user by id, full name, role, company id and initials.
 */
package ru.garvatix.app.model

data class AppUser(
    val id: String,
    val fullName: String,
    val role: UserRole,
    val companyId: String,
    val initials: String,
)
