/*
 * Holds a private no-argument predicate that returns true every time it is invoked.
 */
package ru.garvatix.app.data.sync

private val AlwaysTrue: () -> Boolean = { true }
