/*
 * Defines the single call that yields a full application snapshot.
 */
package ru.garvatix.app.data

interface AppRepository {
    fun load(): AppSnapshot
}
