/*
 * Provides small dp geometry helpers: scaling a DpOffset by a factor and finding the box around a
 * set of nodes from their centres and sizes.
 */
package com.dk.kuiver.util

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.dk.kuiver.model.KuiverNode

/**
 * Both components are scaled; (10, −4) × 1.5 gives (15, −6).
 */
operator fun DpOffset.times(factor: Float): DpOffset = DpOffset(x * factor, y * factor)

/** The box around all nodes, each taken as its centre plus and minus half its size. */
data class PositionBounds(val minX: Dp, val minY: Dp, val maxX: Dp, val maxY: Dp) {
    val width: Dp get() = maxX - minX
    val height: Dp get() = maxY - minY
    val centerX: Dp get() = (minX + maxX) / 2
    val centerY: Dp get() = (minY + maxY) / 2
}

fun calculatePositionBounds(nodes: Collection<KuiverNode>): PositionBounds {
    // An empty collection gets a zero box at the origin instead of reaching minOf, which throws on
    // an empty collection.
    if (nodes.isEmpty()) return PositionBounds(0.dp, 0.dp, 0.dp, 0.dp)
    // Unmeasured nodes count with the default size. Example: an unmeasured node at (100, 50) spans
    // 60–140 across and 10–90 down.
    fun halfWidth(n: KuiverNode) = n.sizeOrDefault.width / 2
    fun halfHeight(n: KuiverNode) = n.sizeOrDefault.height / 2
    return PositionBounds(
        minX = nodes.minOf { it.position.x - halfWidth(it) },
        minY = nodes.minOf { it.position.y - halfHeight(it) },
        maxX = nodes.maxOf { it.position.x + halfWidth(it) },
        maxY = nodes.maxOf { it.position.y + halfHeight(it) },
    )
}
