/*
 * Begins a drag for one route by zeroing the shared offset and recording that route's id as the
 * one being dragged.
 */
package ru.garvatix.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

import ru.garvatix.app.model.RouteSummary

internal class DragStartHandler(
    private val route: RouteSummary,
    private val dragOffsetY: MutableState<Float>,
    private val draggingRouteId: MutableState<String?>,
) : (Offset) -> Unit {
    /**
     * The touch position is ignored; only the route matters.
     */
    override fun invoke(position: Offset) {
        dragOffsetY.value = 0f
        draggingRouteId.value = route.id
    }
}
