package com.dk.kuiver.renderer

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculateCentroidSize
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.DpOffset
import com.dk.kuiver.KuiverInteractionState
import com.dk.kuiver.KuiverViewerState
import com.dk.kuiver.SelectionMode
import com.dk.kuiver.util.times

// Pan/zoom gesture detector for the viewer canvas.
//
// Movement is accumulated until it exceeds the touch slop; from then on pan and zoom are
// applied to the viewer state and the events are consumed. A gesture that ends without
// reaching the slop and without any event consumed by another handler counts as a tap on
// the empty canvas.
internal class ViewerGestureHandler(
    private val state: KuiverViewerState,
    private val interaction: KuiverInteractionState,
    private val currentConfigState: State<KuiverViewerConfig>,
    private val currentCallbacksState: State<KuiverInteractionCallbacks>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // Wait for the first pointer down without requiring it to be unconsumed.
            awaitFirstDown(requireUnconsumed = false)

            // Movement accumulated until the touch slop is exceeded.
            var slopPan = Offset.Zero
            var slopZoom = 1f
            var slopReached = false
            // Set when another handler consumed an event before the slop was reached,
            // so the empty-canvas tap handling does not fire.
            var consumedBeforeSlop = false

            while (true) {
                // Reset for every event, so consumed or under-slop events leave the transform
                // unchanged.
                var panChange = Offset.Zero
                var zoomChange = 1f
                var centroid = Offset.Zero

                val event = awaitPointerEvent()

                // This holds after the slop too: an event consumed elsewhere applies no pan or
                // zoom.
                if (event.changes.any { it.isConsumed }) {
                    // Consumed by another handler before the slop was reached: not a canvas tap.
                    if (!slopReached) consumedBeforeSlop = true
                } else {

                    if (!slopReached) {
                        // Accumulate movement until it exceeds the touch slop.
                        slopPan += event.calculatePan()
                        slopZoom *= event.calculateZoom()
                        // Turns the zoom ratio into pixels so it can be compared with the slop. A
                        // 1.1 zoom at a 200px spread counts as 20px.
                        val rawZoomMotion = Math.abs(1f - slopZoom) * event.calculateCentroidSize(useCurrent = false)
                        if (slopPan.getDistance() > viewConfiguration.touchSlop ||
                            rawZoomMotion > viewConfiguration.touchSlop
                        ) {
                            // Slop reached — start the gesture with the accumulated values
                            // so no movement is lost.
                            slopReached = true
                            panChange = slopPan
                            zoomChange = slopZoom
                        } else {
                            // Still under slop — keep accumulating.
                            panChange = Offset.Zero
                            zoomChange = 1f
                        }
                    } else {
                        panChange = event.calculatePan()
                        zoomChange = event.calculateZoom()
                    }

                    if (slopReached) {
                        centroid = event.calculateCentroid(useCurrent = false)
                        // Consume so other pointer handlers don't compete.
                        event.changes.forEach { it.consume() }
                    } else {
                        // Unused here, because panChange and zoomChange stay neutral until the
                        // slop is reached.
                        centroid = Offset.Zero
                    }
                }

                // Apply the transform, zooming around the centroid.
                if (panChange != Offset.Zero || zoomChange != 1f) {
                    val oldScale = state.scale
                    val newScale = (oldScale * zoomChange).coerceIn(
                        currentConfigState.value.minScale,
                        currentConfigState.value.maxScale,
                    )
                    // Ratio actually applied after clamping, so at the scale limit the offset does
                    // not drift. With scale 4, maxScale 4 and zoomChange 1.5, this is 1.
                    val appliedZoom = newScale / oldScale

                    // Centroid relative to the canvas centre, in dp to match state.offset.
                    val rawCenterDp = DpOffset(
                        (centroid.x - size.width / 2f).toDp(),
                        (centroid.y - size.height / 2f).toDp(),
                    )
                    val panDp = DpOffset(panChange.x.toDp(), panChange.y.toDp())

                    // Zooms about the centroid: the content point under the fingers stays put,
                    // then the pan is added. For example, centroid 100dp right of centre, offset
                    // 0, appliedZoom 2 gives offset -100dp plus pan.
                    val newOffset = (rawCenterDp * (1f - appliedZoom)) + (state.offset * appliedZoom) + panDp
                    state.updateTransform(newScale, newOffset)
                }

                // The gesture ends when the last pointer lifts.
                if (event.changes.none { it.pressed }) {
                    // It is a tap only if it never passed the slop and nothing else consumed it.
                    if (!slopReached && !consumedBeforeSlop) {
                        if (currentConfigState.value.selectionMode != SelectionMode.NONE) {
                            interaction.clearSelection()
                        }
                        currentCallbacksState.value.onCanvasClick?.invoke()
                    }
                    break
                }
            }
        }
    }
}
