/*
 * Draws edges as polylines in one Canvas and places their text labels as separate composables. For
 * each edge, resolveEdgeEndpoints gives a start and an end, edgePoints turns them into a polyline
 * by shape, cubic samples the curves, and middleOf finds where the label goes. The endpoints are
 * computed inside the draw and placement lambdas, so animation, drags and anchor moves redraw or
 * re-place the edges without recomposing.
 */
package com.dk.kuiver.renderer

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.dk.kuiver.KuiverInteractionState
import com.dk.kuiver.model.Kuiver
import com.dk.kuiver.model.KuiverEdge
import com.dk.kuiver.ui.DefaultEdgeLabel
import com.dk.kuiver.ui.EdgeShape
import com.dk.kuiver.ui.EdgeStyle
import kotlin.math.roundToInt

/**
 * A curve is sampled as 24 straight pieces, which is 25 points.
 */
private const val CURVE_SEGMENTS = 24
/**
 * The arrow head's length along the edge; its base is equally wide.
 */
private val ARROW_SIZE = 10.dp

/**
 * Draws every edge whose two nodes exist in one canvas, each with its [EdgeStyle], and composes a
 * [DefaultEdgeLabel] at the middle of each labelled edge.
 */
@Composable
fun EdgeLayer(
    kuiver: Kuiver,
    centerX: Dp,
    centerY: Dp,
    targets: Map<String, DpOffset>,
    transition: LayoutTransition,
    interaction: KuiverInteractionState,
    anchorRegistry: AnchorPositionRegistry,
    skipAnimation: Boolean,
    style: (KuiverEdge) -> EdgeStyle,
) {
    // Holds every direction present, so an edge can tell whether its reverse exists.
    val pairs = kuiver.edges.map { it.fromId to it.toId }.toSet()
    // Edges naming an unknown node are skipped by both the canvas and the labels.
    val drawn = kuiver.edges.filter { it.fromId in kuiver.nodes && it.toId in kuiver.nodes }
    // Read only while drawing or placing, so animation and drag redraw without recomposing.
    fun Density.pointsOf(edge: KuiverEdge, shape: EdgeShape): List<Offset> {
        val (start, end) = resolveEdgeEndpoints(
            edge, kuiver.nodes.getValue(edge.fromId), kuiver.nodes.getValue(edge.toId),
            centerX, centerY, targets, transition, interaction, anchorRegistry, skipAnimation,
        )
        // The flags are whether the edge is a self-loop and whether the reverse edge exists.
        return edgePoints(shape, start, end, edge.fromId == edge.toId, (edge.toId to edge.fromId) in pairs)
    }

    Canvas(Modifier.fillMaxSize()) {
        for (edge in drawn) {
            // style runs for every edge on every draw and again when labels compose.
            val edgeStyle = style(edge)
            val points = pointsOf(edge, edgeStyle.shape)
            val line = Path().apply {
                moveTo(points[0].x, points[0].y)
                points.drop(1).forEach { lineTo(it.x, it.y) }
            }
            drawPath(line, edgeStyle.color, style = Stroke(edgeStyle.width.toPx()))
            val tip = points.last()
            // The last segment gives the head's direction, so on a curve the head follows the
            // final tangent.
            val direction = tip - points[points.size - 2]
            val length = direction.getDistance()
            // A zero-length last segment gets no head, since its direction cannot be normalised.
            if (edgeStyle.arrowHead && length > 0f) {
                val unit = direction / length
                val base = tip - unit * ARROW_SIZE.toPx()
                // Perpendicular to the edge, half the head's width on each side.
                val side = Offset(-unit.y, unit.x) * (ARROW_SIZE.toPx() / 2)
                val head = Path().apply {
                    moveTo(tip.x, tip.y)
                    lineTo(base.x + side.x, base.y + side.y)
                    lineTo(base.x - side.x, base.y - side.y)
                    close()
                }
                drawPath(head, edgeStyle.color)
            }
        }
    }

    for (edge in drawn) {
        val edgeStyle = style(edge)
        val label = edgeStyle.label ?: continue
        // Keyed by the edge's value, so a label keeps its composition when other edges are added
        // or removed.
        key(edge) {
            DefaultEdgeLabel(
                label = label,
                style = edgeStyle.labelStyle,
                modifier = Modifier.layout { measurable, constraints ->
                    val placeable = measurable.measure(constraints)
                    layout(placeable.width, placeable.height) {
                        // Computed while placing, so the label follows its edge without
                        // recomposing, centred on the midpoint.
                        val middle = middleOf(pointsOf(edge, edgeStyle.shape))
                        placeable.place(middle.x.roundToInt() - placeable.width / 2, middle.y.roundToInt() - placeable.height / 2)
                    }
                },
            )
        }
    }
}

/**
 * The polyline an edge is drawn along. AUTO draws a loop for a self-loop, a curve where the reverse
 * edge exists (so the two do not overlap) and a straight line otherwise.
 */
internal fun edgePoints(shape: EdgeShape, start: Offset, end: Offset, isSelfLoop: Boolean, hasReverse: Boolean): List<Offset> {
    val span = end - start
    return when {
        shape == EdgeShape.AUTO && isSelfLoop -> {
            // Both ends sit on the node's top side: the loop rises above it.
            val lift = maxOf(span.getDistance(), 20f) * 2
            // The control points lean outward and upward, so the loop does not fold back onto the
            // node.
            cubic(start, start + Offset(-lift / 2, -lift), end + Offset(lift / 2, -lift), end)
        }
        shape == EdgeShape.CURVED || (shape == EdgeShape.AUTO && hasReverse) -> {
            // Bends to the left of its direction, so an edge and its reverse bend apart.
            val control = (start + end) / 2f + Offset(span.y, -span.x) * 0.25f
            cubic(start, control, control, end)
        }
        shape == EdgeShape.ORTHOGONAL -> {
            // The line goes down to half height, across, then down again.
            val middleY = (start.y + end.y) / 2
            listOf(start, Offset(start.x, middleY), Offset(end.x, middleY), end)
        }
        // The line goes across first, then down to the end.
        shape == EdgeShape.RIGHT_ANGLE -> listOf(start, Offset(end.x, start.y), end)
        else -> listOf(start, end)
    }
}

/**
 * A cubic Bézier sampled at equal steps of t from 0 to 1. The first and last points are exactly p0
 * and p3.
 */
private fun cubic(p0: Offset, p1: Offset, p2: Offset, p3: Offset): List<Offset> = List(CURVE_SEGMENTS + 1) {
    val t = it / CURVE_SEGMENTS.toFloat()
    val u = 1 - t
    p0 * (u * u * u) + p1 * (3 * u * u * t) + p2 * (3 * u * t * t) + p3 * (t * t * t)
}

/** The point halfway along a polyline. */
internal fun middleOf(points: List<Offset>): Offset {
    // Starts with half the total length still to walk.
    var left = points.zipWithNext { a, b -> (b - a).getDistance() }.sum() / 2
    for ((a, b) in points.zipWithNext()) {
        val length = (b - a).getDistance()
        // Zero-length segments are stepped over. Example: (0,0),(10,0),(10,30) has length 40, so
        // 20 remains to walk. The first segment leaves 10, which gives 10/30 of the way along the
        // second, at (10,10).
        if (length > 0f && left <= length) return lerp(a, b, left / length)
        left -= length
    }
    // Reached when every segment has zero length, or when float rounding leaves a little length
    // over.
    return points.last()
}
