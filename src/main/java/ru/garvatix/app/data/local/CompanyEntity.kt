/*
 * Stores each company as one Room row in the companies table, keyed by id.
 */
package ru.garvatix.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "companies")
data class CompanyEntity(
    @PrimaryKey val id: String,
    val name: String,
)
