package ru.garvatix.app.data.local

import androidx.room.TypeConverter
import ru.garvatix.app.model.TicketStatus

/** Room's type converters for AppDatabase: a status is stored by its enum name. */
class Converters {
    @TypeConverter
    fun fromTicketStatus(status: TicketStatus): String = status.name

    @TypeConverter
    fun toTicketStatus(value: String): TicketStatus = value.toTicketStatus()
}
