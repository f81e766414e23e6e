/*
 * Clears shared drag state when a drag is cancelled, zeroing the offset and marking no route as
 * dragged.
 */
package ru.garvatix.app.ui.screens

import androidx.compose.runtime.MutableState

internal class DragCancelHandler(
    private val dragOffsetY: MutableState<Float>,
    private val draggingRouteId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        dragOffsetY.value = 0f
        draggingRouteId.value = null
    }
}
