/*
 * Singleton function object whose invocation does nothing, usable as an empty callback.
 */
package ru.garvatix.app.ui

private object NoOpAction : () -> Unit {
    override fun invoke() {
    }
}
