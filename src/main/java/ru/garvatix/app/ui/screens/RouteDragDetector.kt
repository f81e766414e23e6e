/*
 * Runs Compose's long-press-then-drag detector for one route card, wiring its four callbacks to
 * handler objects that share dragOffsetY and draggingRouteId. A drag begins only after a long
 * press; start marks this route and zeroes the offset, each move converts offset into step moves,
 * and end or cancel clear both states.
 */
package ru.garvatix.app.ui.screens

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

import ru.garvatix.app.model.RouteSummary

internal suspend fun PointerInputScope.detectRouteDrag(
    route: RouteSummary,
    dragOffsetY: MutableState<Float>,
    draggingRouteId: MutableState<String?>,
    dragStepPx: Float,
    onRouteMove: (String, Int) -> Unit,
) {
    // Suspends inside the detector's gesture loop and returns only when the calling pointer-input
    // coroutine is cancelled.
    detectDragGesturesAfterLongPress(
        onDragStart = DragStartHandler(
            route = route,
            dragOffsetY = dragOffsetY,
            draggingRouteId = draggingRouteId,
        ),
        onDragEnd = DragEndHandler(
            dragOffsetY = dragOffsetY,
            draggingRouteId = draggingRouteId,
        ),
        onDragCancel = DragCancelHandler(
            dragOffsetY = dragOffsetY,
            draggingRouteId = draggingRouteId,
        ),
        onDrag = DragMoveHandler(
            dragStepPx = dragStepPx,
            onRouteMove = onRouteMove,
            route = route,
            dragOffsetY = dragOffsetY,
        ),
    )
}
