/*
 * Turns vertical drag distance into whole-step route moves: each drag event adds its y delta to
 * the shared offset, then reports moves of +1 or -1 through onRouteMove for every full step
 * covered.
 */
package ru.garvatix.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

import ru.garvatix.app.model.RouteSummary

internal class DragMoveHandler(
    private val dragStepPx: Float,
    private val onRouteMove: (String, Int) -> Unit,
    private val route: RouteSummary,
    private val dragOffsetY: MutableState<Float>,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Offset) {
        // Marks the pointer change as consumed so other gesture handlers see it as already
        // handled.
        change.consume()
        dragOffsetY.value += dragAmount.y
        // Move the route one position for every full drag step, keeping the remainder.
        while (dragOffsetY.value >= dragStepPx) {
            onRouteMove(route.id, 1)
            dragOffsetY.value -= dragStepPx
        }
        // With dragStepPx 40 and an offset of -95, this loop reports two moves of -1 and leaves
        // -15 for the next event.
        while (dragOffsetY.value <= -dragStepPx) {
            onRouteMove(route.id, -1)
            dragOffsetY.value += dragStepPx
        }
    }
}
