/*
 * Plain value for a company; equality compares both id and name.
 */
package ru.garvatix.app.model

data class Company(
    val id: String,
    val name: String,
)
