/*
 * Room users table: one row per user id with name, initials, role and company.
 */
package ru.garvatix.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "users")
data class UserEntity(
    @PrimaryKey val id: String,
    val fullName: String,
    val role: String,
    val companyId: String,
    val initials: String,
)
