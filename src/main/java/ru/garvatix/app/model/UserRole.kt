/*
 * Lists the roles a user may have; USER is the only value.
 */
package ru.garvatix.app.model

enum class UserRole {
    USER
}
