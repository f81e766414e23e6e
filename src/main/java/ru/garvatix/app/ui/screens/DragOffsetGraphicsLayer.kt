/*
 * Graphics-layer block that lifts the dragged route card: while isDraggingRoute is set it follows
 * the live drag offset, grows by 1% and casts a dragElevationPx shadow; otherwise all four
 * properties return to neutral.
 */
package ru.garvatix.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class DragOffsetGraphicsLayer(
    private val isDraggingRoute: Boolean,
    private val dragElevationPx: Float,
    private val dragOffsetY: MutableState<Float>,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        // isDraggingRoute is fixed when the object is built, while dragOffsetY is read on each
        // call, so translation tracks the latest drag value.
        if (isDraggingRoute) {
            graphicsLayer.translationY = dragOffsetY.value
            graphicsLayer.scaleX = 1.01f
            graphicsLayer.scaleY = 1.01f
            graphicsLayer.shadowElevation = dragElevationPx
        } else {
            graphicsLayer.translationY = 0f
            graphicsLayer.scaleX = 1f
            graphicsLayer.scaleY = 1f
            graphicsLayer.shadowElevation = 0f
        }
    }
}
