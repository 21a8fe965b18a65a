/*
 * Draws a red 1 dp outline around the nodes for debugging. calculatePositionBounds gives the box
 * in graph coordinates. Adding the canvas centre minus the graph centre moves a point at the graph
 * centre onto the canvas centre.
 */
package com.dk.kuiver.renderer

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dk.kuiver.model.Kuiver
import com.dk.kuiver.util.calculatePositionBounds

/** Outlines the box around all nodes of [kuiver], placed as the nodes are around the canvas centre. */
@Composable
fun RenderDebugBounds(kuiver: Kuiver, centerX: Dp, centerY: Dp, graphCenterX: Dp, graphCenterY: Dp) {
    // An empty graph yields a zero-size box at the origin.
    val bounds = calculatePositionBounds(kuiver.nodes.values)
    Canvas(Modifier.fillMaxSize()) {
        drawRect(
            color = Color.Red,
            topLeft = Offset((centerX + bounds.minX - graphCenterX).toPx(), (centerY + bounds.minY - graphCenterY).toPx()),
            size = Size(bounds.width.toPx(), bounds.height.toPx()),
            style = Stroke(1.dp.toPx()),
        )
    }
}
