/*
 * Turns scroll-wheel pointer events into viewer transform changes: each scroll event is consumed,
 * then either zooms around the pointer or pans, depending on the config's zoom condition. The
 * config is read from its State on every event, so config changes apply without restarting the
 * handler.
 */
package com.dk.kuiver.renderer

import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

import com.dk.kuiver.KuiverViewerState
import com.dk.kuiver.util.times

import kotlin.math.exp

internal class ViewerPointerInputHandler(
    private val state: KuiverViewerState,
    private val currentConfig: State<KuiverViewerConfig>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() = awaitPointerEventScope {
        while (true) {
            val event = awaitPointerEvent()

            if (event.type == PointerEventType.Scroll) {
                // Only the first pointer change is read; any others in the event are ignored.
                val change = event.changes.first()
                val scrollDelta = change.scrollDelta
                change.consume()

                val config = currentConfig.value
                if (config.zoomConditionDesktop(event)) {
                    // Exponential scaling makes opposite deltas cancel; scrollDelta.y = 2 gives
                    // exp(-0.1) ≈ 0.905 (zoom out), while -2 gives ≈ 1.105.
                    val zoomFactor = exp(-scrollDelta.y * 0.05f)
                    val newScale = (state.scale * zoomFactor).coerceIn(config.minScale, config.maxScale)
                    // This is the ratio left after clamping, so at a scale limit it is 1 and the
                    // offset stays unchanged.
                    val actualZoom = newScale / state.scale

                    // Zoom around the pointer position, measured from the center of the view.
                    val scrollPivot = DpOffset(
                        x = (change.position.x - size.width / 2f).toDp(),
                        y = (change.position.y - size.height / 2f).toDp(),
                    )
                    // Keeps the content under the pointer fixed; pivot 100dp, offset 0 and zoom 2
                    // give an offset of -100dp.
                    val newOffset = (scrollPivot * (1f - actualZoom)) + (state.offset * actualZoom)
                    state.updateTransform(newScale, newOffset)
                } else {
                    // Scroll without the zoom condition pans the view.
                    state.updateTransform(
                        state.scale,
                        state.offset + DpOffset(
                            x = (-scrollDelta.x * config.panVelocity).dp,
                            y = (-scrollDelta.y * config.panVelocity).dp,
                        ),
                    )
                }
            }
        }
    }
}
