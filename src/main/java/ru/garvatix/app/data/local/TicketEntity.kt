/*
 * Room entity for the tickets table, one row per ticket id, linked to a route by an indexed
 * routeId, with call recordings kept as a JSON array string that defaults to empty.
 */
package ru.garvatix.app.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "tickets", indices = [Index("routeId")])
data class TicketEntity(
    @PrimaryKey val id: String,
    val number: String,
    val address: String,
    val description: String,
    val createdAt: String,
    @ColumnInfo(name = "owner_user_id") val ownerUserId: String?,
    @ColumnInfo(name = "owner_name") val ownerName: String?,
    val status: String,
    val routeId: String,
    @ColumnInfo(name = "call_recordings", defaultValue = "'[]'") val callRecordingsJson: String = "[]",
)
