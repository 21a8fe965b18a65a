package com.dk.kuiver.renderer

import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import com.dk.kuiver.KuiverInteractionState
import com.dk.kuiver.model.AnchorOffset
import com.dk.kuiver.model.DEFAULT_NODE_SIZE
import com.dk.kuiver.model.KuiverEdge
import com.dk.kuiver.model.KuiverNode

/**
 * Offset added to node radius to position edge endpoints outside node boundary
 */
private const val EDGE_PADDING = 4f

/**
 * Renders a single edge with content
 * Calculates edge endpoints based on node positions and offsets
 *
 * @param edge The edge to render
 * @param fromNode The source node (for size/anchor calculation)
 * @param toNode The target node (for size/anchor calculation)
 * @param centerX Canvas center X offset
 * @param centerY Canvas center Y offset
 * @param targets Target positions for nodes
 * @param transition Layout transition state for position interpolation
 * @param interaction Centralized interaction state for drag offsets
 * @param anchorRegistry Anchor position registry
 * @param skipAnimation Whether to skip animation
 * @param edgeContent Composable content for rendering the edge
 */
@Composable
fun RenderEdge(
    edge: KuiverEdge,
    fromNode: KuiverNode,
    toNode: KuiverNode,
    centerX: Dp,
    centerY: Dp,
    targets: Map<String, DpOffset>,
    transition: LayoutTransition,
    interaction: KuiverInteractionState,
    anchorRegistry: AnchorPositionRegistry,
    skipAnimation: Boolean,
    edgeContent: @Composable (KuiverEdge, Offset, Offset) -> Unit
) {
    // Density converts DP node centers into pixel endpoints
    val density = LocalDensity.current

    // The first value is the start at the from node and the second the end at the to node, both in
    // pixels.
    val (edgeStart, edgeEnd) = density.resolveEdgeEndpoints(
        edge = edge,
        fromNode = fromNode,
        toNode = toNode,
        centerX = centerX,
        centerY = centerY,
        targets = targets,
        transition = transition,
        interaction = interaction,
        anchorRegistry = anchorRegistry,
        skipAnimation = skipAnimation
    )

    edgeContent(edge, edgeStart, edgeEnd)
}

/**
 * Resolves the pixel endpoints of an edge from the current node positions,
 * drag offsets, node sizes and anchors
 */
fun Density.resolveEdgeEndpoints(
    edge: KuiverEdge,
    fromNode: KuiverNode,
    toNode: KuiverNode,
    centerX: Dp,
    centerY: Dp,
    targets: Map<String, DpOffset>,
    transition: LayoutTransition,
    interaction: KuiverInteractionState,
    anchorRegistry: AnchorPositionRegistry,
    skipAnimation: Boolean
): Pair<Offset, Offset> {
    // The drag offset is added on top of the animated or target position, so edges follow a node
    // while it is dragged.
    val fromPosition = transition.positionOf(edge.fromId, targets, skipAnimation) +
            interaction.dragOffsetOf(edge.fromId)
    val toPosition = transition.positionOf(edge.toId, targets, skipAnimation) +
            interaction.dragOffsetOf(edge.toId)

    // Node positions are relative to the canvas center. Both are converted to pixels before
    // adding.
    val fromCenter = Offset(
        x = centerX.toPx() + fromPosition.x.toPx(),
        y = centerY.toPx() + fromPosition.y.toPx()
    )
    val toCenter = Offset(
        x = centerX.toPx() + toPosition.x.toPx(),
        y = centerY.toPx() + toPosition.y.toPx()
    )

    // Calculate edge endpoints, considering anchors if specified
    val nodeSize = DEFAULT_NODE_SIZE.toPx()
    // A missing dimension falls back to DEFAULT_NODE_SIZE, so an unmeasured node is treated as a
    // square.
    val fromWidth = fromNode.dimensions?.width?.toPx() ?: nodeSize
    val fromHeight = fromNode.dimensions?.height?.toPx() ?: nodeSize
    val toWidth = toNode.dimensions?.width?.toPx() ?: nodeSize
    val toHeight = toNode.dimensions?.height?.toPx() ?: nodeSize

    return calculateEdgeEndpointsWithAnchors(
        edge = edge,
        fromNode = fromNode,
        toNode = toNode,
        fromCenter = fromCenter,
        toCenter = toCenter,
        fromNodeWidth = fromWidth,
        fromNodeHeight = fromHeight,
        toNodeWidth = toWidth,
        toNodeHeight = toHeight,
        anchorRegistry = anchorRegistry,
        isSelfLoop = edge.fromId == edge.toId,
        density = this
    )
}

/**
 * Calculates edge endpoints considering anchor specifications
 */
fun calculateEdgeEndpointsWithAnchors(
    edge: KuiverEdge,
    fromNode: KuiverNode,
    toNode: KuiverNode,
    fromCenter: Offset,
    toCenter: Offset,
    fromNodeWidth: Float,
    fromNodeHeight: Float,
    toNodeWidth: Float,
    toNodeHeight: Float,
    anchorRegistry: AnchorPositionRegistry,
    isSelfLoop: Boolean,
    density: Density
): Pair<Offset, Offset> {
    // Get anchor offsets if specified
    val fromAnchorOffset = edge.fromAnchor?.let {
        anchorRegistry.getAnchorOffset(fromNode.id, it)
    }
    val toAnchorOffset = edge.toAnchor?.let {
        anchorRegistry.getAnchorOffset(toNode.id, it)
    }
    
    // The anchor offset is in Dp from the node's top-left, not its center. At density 1, a 100x60
    // node centered at (200,200) with anchor (0,30) resolves to (150,200).
    val adjustedFromCenter = fromAnchorOffset?.let { anchor ->
        calculateAbsoluteAnchorPosition(fromCenter, fromNodeWidth, fromNodeHeight, anchor, density)
    }
    
    val adjustedToCenter = toAnchorOffset?.let { anchor ->
        calculateAbsoluteAnchorPosition(toCenter, toNodeWidth, toNodeHeight, anchor, density)
    }
    
    // Anchored points are used exactly, with no EDGE_PADDING. A null offset falls back to the
    // geometric boundary for that end only.
    return when {
        adjustedFromCenter != null && adjustedToCenter != null -> {
            // Both anchors specified: use directly
            Pair(adjustedFromCenter, adjustedToCenter)
        }
        adjustedFromCenter != null -> {
            // Only from-anchor specified: calculate to-point geometrically
            val toPoint = calculateGeometricEndpoint(
                adjustedFromCenter, toCenter, toNodeWidth, toNodeHeight, outbound = false
            )
            Pair(adjustedFromCenter, toPoint)
        }
        adjustedToCenter != null -> {
            // Only to-anchor specified: calculate from-point geometrically
            val fromPoint = calculateGeometricEndpoint(
                adjustedToCenter, fromCenter, fromNodeWidth, fromNodeHeight, outbound = true
            )
            Pair(fromPoint, adjustedToCenter)
        }
        else -> {
            // No anchors: use standard geometric calculation
            calculateEdgeEndpoints(
                fromCenter, toCenter, fromNodeWidth, fromNodeHeight,
                toNodeWidth, toNodeHeight, isSelfLoop
            )
        }
    }
}

/**
 * Calculates absolute anchor position from relative anchor offset
 */
fun calculateAbsoluteAnchorPosition(
    nodeCenter: Offset,
    nodeWidth: Float,
    nodeHeight: Float,
    anchorOffset: AnchorOffset,
    density: Density
): Offset {
    // Convert node center to top-left for relative positioning
    val topLeft = Offset(
        x = nodeCenter.x - nodeWidth / 2,
        y = nodeCenter.y - nodeHeight / 2
    )
    
    // Apply relative offset
    return with(density) {
        Offset(
            x = topLeft.x + anchorOffset.x.toPx(),
            y = topLeft.y + anchorOffset.y.toPx()
        )
    }
}

/**
 * Calculates geometric edge endpoint when only one anchor is specified
 */
fun calculateGeometricEndpoint(
    from: Offset,
    targetCenter: Offset,
    targetWidth: Float,
    targetHeight: Float,
    outbound: Boolean
): Offset {
    // Direction between the given point and the target node center
    val direction = if (outbound) {
        // From target node towards the point (edge leaves the target)
        Offset(
            x = from.x - targetCenter.x,
            y = from.y - targetCenter.y
        )
    } else {
        // From the point towards the target node (edge enters the target)
        Offset(
            x = targetCenter.x - from.x,
            y = targetCenter.y - from.y
        )
    }
    
    val distance = kotlin.math.sqrt(direction.x * direction.x + direction.y * direction.y)
    // Coincident points would divide by zero and give NaN, so the bare center is returned without
    // padding.
    if (distance == 0f) return targetCenter
    
    val normalizedDirection = Offset(direction.x / distance, direction.y / distance)
    
    // Calculate intersection with target node
    val nodeRadius = calculateNodeRadius(normalizedDirection, targetWidth / 2, targetHeight / 2)
    
    // In both branches the result lies on the target's side facing `from`. Outbound vectors
    // already point at `from`, so they are added. Inbound vectors point into the target, so they
    // are subtracted.
    return if (outbound) {
        // Point on target boundary facing the given point
        Offset(
            x = targetCenter.x + normalizedDirection.x * (nodeRadius + EDGE_PADDING),
            y = targetCenter.y + normalizedDirection.y * (nodeRadius + EDGE_PADDING)
        )
    } else {
        // Point on target boundary facing the given point
        Offset(
            x = targetCenter.x - normalizedDirection.x * (nodeRadius + EDGE_PADDING),
            y = targetCenter.y - normalizedDirection.y * (nodeRadius + EDGE_PADDING)
        )
    }
}

/**
 * Calculates edge endpoints based on node centers and dimensions
 *
 * The edge endpoints are placed just outside each node by finding the
 * intersection point between the line connecting node centers and each
 * node's rectangular boundary.
 *
 * For self-loop edges (fromId == toId), creates endpoints on the top of the node.
 */
private fun calculateEdgeEndpoints(
    fromCenter: Offset,
    toCenter: Offset,
    fromNodeWidth: Float,
    fromNodeHeight: Float,
    toNodeWidth: Float,
    toNodeHeight: Float,
    isSelfLoop: Boolean = false
): Pair<Offset, Offset> {
    // Handle self-loop: connect both endpoints to the top of the same node
    if (isSelfLoop) {
        // Only reached with no anchors, so any anchor overrides the loop shape. The to-node's
        // center and size are ignored.
        return calculateSelfLoopEndpoints(fromCenter, fromNodeWidth, fromNodeHeight)
    }

    // The direction vector from center to center
    val direction = Offset(
        x = toCenter.x - fromCenter.x,
        y = toCenter.y - fromCenter.y
    )

    val distance = kotlin.math.sqrt(direction.x * direction.x + direction.y * direction.y)
    // Coincident centers skip the boundary math, which would otherwise divide by zero.
    if (distance == 0f) return Pair(fromCenter, toCenter)

    // Normalized direction
    val nx = direction.x / distance
    val ny = direction.y / distance

    // Half dimensions
    val halfFromWidth = fromNodeWidth / 2
    val halfFromHeight = fromNodeHeight / 2
    val halfToWidth = toNodeWidth / 2
    val halfToHeight = toNodeHeight / 2

    // Calculate the radius along the direction to the node's rectangular edge
    // This finds where the ray from center in direction (nx, ny) exits the rectangle
    val fromRadius = calculateNodeRadius(Offset(nx, ny), halfFromWidth, halfFromHeight)
    // Both radii use the same from-to direction. The start leaves along it and the end arrives
    // against it.
    val toRadius = calculateNodeRadius(Offset(nx, ny), halfToWidth, halfToHeight)

    // Calculate edge endpoints on each node's boundary, offset by the padding
    val fromPoint = Offset(
        x = fromCenter.x + nx * (fromRadius + EDGE_PADDING),
        y = fromCenter.y + ny * (fromRadius + EDGE_PADDING)
    )

    // The end is moved back toward the source, so it sits outside the target by radius plus
    // padding.
    val toPoint = Offset(
        x = toCenter.x - nx * (toRadius + EDGE_PADDING),
        y = toCenter.y - ny * (toRadius + EDGE_PADDING)
    )

    return Pair(fromPoint, toPoint)
}

/**
 * Calculates edge endpoints for a self-loop (edge connecting a node to itself).
 *
 * Creates a visual loop on the top of the node by placing both endpoints
 * at the top edge with some horizontal spread.
 */
private fun calculateSelfLoopEndpoints(
    center: Offset,
    nodeWidth: Float,
    nodeHeight: Float
): Pair<Offset, Offset> {
    val halfWidth = nodeWidth / 2
    val halfHeight = nodeHeight / 2

    // Position endpoints on the top edge of the node with horizontal spread
    // The spread creates a visible loop - wider spread = larger loop
    val horizontalSpread = halfWidth * 0.3f

    val fromPoint = Offset(
        x = center.x - horizontalSpread,
        y = center.y - halfHeight
    )

    val toPoint = Offset(
        x = center.x + horizontalSpread,
        y = center.y - halfHeight
    )

    return Pair(fromPoint, toPoint)
}

/**
 * Distance from the node center to its rectangular boundary along the given direction
 */
fun calculateNodeRadius(
    normalizedDirection: Offset,
    halfWidth: Float,
    halfHeight: Float
): Float {
    // True when the ray meets a vertical side first. This is |x|/|y| > halfWidth/halfHeight
    // written as a cross-multiplication, so it never divides by zero. For a 100x50 node (half
    // 50x25), direction (0.6, 0.8) gives 15 > 40, which is false, so the radius is 25 / 0.8 =
    // 31.25.
    val hitsVerticalSide = kotlin.math.abs(normalizedDirection.x) * halfHeight >
            kotlin.math.abs(normalizedDirection.y) * halfWidth

    return if (hitsVerticalSide) {
        // Only reached when |x| * halfHeight is strictly positive, so x is never zero here. A pure
        // (1, 0) direction on that node gives 50.
        halfWidth / kotlin.math.abs(normalizedDirection.x)
    } else {
        // For a unit vector with x == 0, |y| is 1 here. Callers reject zero-length directions
        // before normalizing, so y is nonzero on this path.
        halfHeight / kotlin.math.abs(normalizedDirection.y)
    }
}
