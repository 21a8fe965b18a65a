/*
 * Collects the viewer's options: scale limits, how clicks change the selection, how wheel input
 * splits between zoom and pan, the animation specs, and two click hooks. EdgeRendering chooses
 * between drawing every edge in one canvas through a style function and composing each edge with
 * the caller's own content.
 */
package com.dk.kuiver.renderer

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.unit.DpOffset
import com.dk.kuiver.SelectionMode
import com.dk.kuiver.model.KuiverEdge
import com.dk.kuiver.model.KuiverNode
import com.dk.kuiver.ui.EdgeStyle

/**
 * Settings of the viewer.
 *
 * @param zoomConditionDesktop whether a mouse-wheel event zooms; when it does not, the wheel pans
 * @param panVelocity dp panned per unit of wheel scroll
 * @param enterAnimationSpec fades the graph in once it is laid out; null shows it at once
 * @param animateInitialPlacement animate nodes to their first places instead of showing them there
 * @param fitToContent fit the graph into the canvas once it is first laid out
 */
data class KuiverViewerConfig(
    val minScale: Float = 0.1f,
    val maxScale: Float = 5f,
    val selectionMode: SelectionMode = SelectionMode.SINGLE,
    val zoomConditionDesktop: (PointerEvent) -> Boolean = { it.keyboardModifiers.isCtrlPressed },
    val panVelocity: Float = 20f,
    val layoutAnimationSpec: AnimationSpec<Float> = tween(),
    val scaleAnimationSpec: AnimationSpec<Float> = spring(),
    val offsetAnimationSpec: AnimationSpec<DpOffset> = spring(),
    val enterAnimationSpec: AnimationSpec<Float>? = tween(),
    val animateInitialPlacement: Boolean = false,
    val showDebugBounds: Boolean = false,
    val fitToContent: Boolean = true,
)

/** What the viewer calls on a tap on the empty canvas and on a click on a node. */
class KuiverInteractionCallbacks(
    val onCanvasClick: (() -> Unit)? = null,
    val onNodeClick: ((KuiverNode) -> Unit)? = null,
) {
    companion object {
        /**
         * A shared instance with both callbacks null, so a click calls nothing.
         */
        val none = KuiverInteractionCallbacks()
    }
}

/** How edges are drawn: all in one canvas with a style each, or each by the caller's composable. */
sealed interface EdgeRendering {
    /**
     * The style function runs per edge on every draw of the edge canvas.
     */
    class Batched(val style: (KuiverEdge) -> EdgeStyle) : EdgeRendering
    /**
     * The caller's composable is called once per edge, with the edge and two Offset values.
     */
    class PerEdge(val content: @Composable (KuiverEdge, Offset, Offset) -> Unit) : EdgeRendering
}
