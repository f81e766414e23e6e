/*
 * Exception that carries the ID of the user whose access was revoked.
 */
package ru.garvatix.app.data.sync

class AccessRevokedException(val userId: String) : IllegalStateException(
    "Доступ пользователя $userId отозван"
)
