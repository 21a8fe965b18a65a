/*
 * Picks the layout algorithm by the config's subtype and runs it through layout. Each subtype
 * carries its tuning values plus the canvas size, which is zero by default until the viewer fills
 * it in. The built-in layouts centre their result on half that size. Custom passes the graph and
 * its own config to the caller's function, without checkCancelled.
 */
package com.dk.kuiver.model.layout

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dk.kuiver.model.Kuiver

/** How a graph is laid out. The viewer fills in the canvas size before each layout. */
sealed class LayoutConfig {
    /**
     * The hierarchical layout reads only the width, to centre each row. The force-directed layout
     * reads both values to find its centre.
     */
    abstract val canvasWidth: Dp
    abstract val canvasHeight: Dp

    /** Layers from top to bottom along the edges, [levelSpacing] between layers and [nodeSpacing] within one. */
    data class Hierarchical(
        val levelSpacing: Dp = 80.dp,
        val nodeSpacing: Dp = 40.dp,
        override val canvasWidth: Dp = 0.dp,
        override val canvasHeight: Dp = 0.dp,
    ) : LayoutConfig()

    /**
     * Nodes repel each other and edges pull their ends towards [springLength] apart, gaps between node
     * boxes counted; [gravity] keeps unconnected parts near the centre. Runs [iterations] steps.
     */
    data class ForceDirected(
        val iterations: Int = 300,
        val springLength: Dp = 80.dp,
        val gravity: Float = 0.05f,
        override val canvasWidth: Dp = 0.dp,
        override val canvasHeight: Dp = 0.dp,
    ) : LayoutConfig()

    /** The caller's own layout: it gets the graph and this config and returns the graph with positions. */
    data class Custom(
        val layout: (Kuiver, Custom) -> Kuiver,
        override val canvasWidth: Dp = 0.dp,
        override val canvasHeight: Dp = 0.dp,
    ) : LayoutConfig()
}

/** Lays the graph out; [checkCancelled] is called as the work goes on and may throw to stop it. */
fun Kuiver.layout(config: LayoutConfig, checkCancelled: () -> Unit = {}): Kuiver = when (config) {
    is LayoutConfig.Hierarchical -> hierarchicalLayout(config, checkCancelled)
    is LayoutConfig.ForceDirected -> forceDirectedLayout(config, checkCancelled)
    is LayoutConfig.Custom -> config.layout(this, config)
}
