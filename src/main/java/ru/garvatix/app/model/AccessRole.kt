/*
 * Distinguishes two access levels, MEMBER and SUPERVISOR.
 */
package ru.garvatix.app.model

enum class AccessRole {
    MEMBER,
    SUPERVISOR,
}
