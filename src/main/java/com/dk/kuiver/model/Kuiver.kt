/*
 * Holds the immutable graph model: nodes keyed by id, each with a centre and an optional measured
 * size, and directed edges that refer to nodes by id. Layouts and the viewer build new graphs with
 * copy instead of changing one in place; for example, withMeasuredDimensions adds sizes once the
 * UI has measured the nodes. The two savers flatten a graph, and a map of manual positions, into
 * lists of strings, floats and nulls that can go into saveable state and be rebuilt from it.
 */
package com.dk.kuiver.model

import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

/** Size assumed for a node that has not been measured yet. */
val DEFAULT_NODE_SIZE = 80.dp

/** A graph: nodes by id and the edges between them. */
data class Kuiver(
    val nodes: Map<String, KuiverNode>,
    val edges: List<KuiverEdge>,
) {
    /** Returns the graph with the given measured sizes set on the nodes they name. */
    fun withMeasuredDimensions(dimensions: Map<String, DpSize>): Kuiver =
        copy(nodes = nodes.mapValues { (id, node) -> dimensions[id]?.let { node.copy(dimensions = it) } ?: node })

    /** Each node's centre relative to the point ([centerX], [centerY]). */
    fun nodePositionsRelativeTo(centerX: Dp, centerY: Dp): Map<String, DpOffset> =
        nodes.mapValues { (_, node) -> DpOffset(node.position.x - centerX, node.position.y - centerY) }
}

/** A node; [position] is its centre in dp, [dimensions] its measured size once known. */
data class KuiverNode(
    val id: String,
    val position: DpOffset = DpOffset.Zero,
    val dimensions: DpSize? = null,
) {
    /** The measured size, or a [DEFAULT_NODE_SIZE] square until the node is measured. */
    val sizeOrDefault: DpSize get() = dimensions ?: DpSize(DEFAULT_NODE_SIZE, DEFAULT_NODE_SIZE)
}

/** A directed edge, optionally ending at named anchors inside the two nodes' content. */
data class KuiverEdge(
    val fromId: String,
    val toId: String,
    val fromAnchor: String? = null,
    val toAnchor: String? = null,
)

/** An anchor's point, measured from its node's top-left corner. */
data class AnchorOffset(val x: Dp, val y: Dp)

/** Saves a graph as lists of strings and numbers. */
fun kuiverSaver(): Saver<Kuiver, Any> = listSaver(
    save = { kuiver ->
        listOf(
            kuiver.nodes.values.map {
                // Each node becomes a five-element row: id, x, y, width, height. The last two are
                // null while the node is unmeasured. Restore reads the row by these positions, so
                // the two orders must match.
                listOf(it.id, it.position.x.value, it.position.y.value, it.dimensions?.width?.value, it.dimensions?.height?.value)
            },
            kuiver.edges.map { listOf(it.fromId, it.toId, it.fromAnchor, it.toAnchor) },
        )
    },
    restore = { (nodes, edges) ->
        Kuiver(
            nodes = nodes.associate { n ->
                n as List<*>
                // Width and height are always saved together, so a non-null width means the height
                // is present; a null width restores an unmeasured node.
                val size = (n[3] as Float?)?.let { DpSize(it.dp, (n[4] as Float).dp) }
                // The id is stored once and used as both the map key and the node's id.
                n[0] as String to KuiverNode(n[0] as String, DpOffset((n[1] as Float).dp, (n[2] as Float).dp), size)
            },
            edges = edges.map { e ->
                e as List<*>
                // Each edge row is fromId, toId, fromAnchor, toAnchor; either anchor may be null.
                KuiverEdge(e[0] as String, e[1] as String, e[2] as String?, e[3] as String?)
            },
        )
    },
)

/** Saves the manually placed node positions as lists of strings and numbers. */
fun manualPositionsSaver(): Saver<Map<String, DpOffset>, Any> = listSaver(
    save = { positions -> positions.map { (id, p) -> listOf(id, p.x.value, p.y.value) } },
    restore = { rows ->
        rows.associate { (id, x, y) -> id as String to DpOffset((x as Float).dp, (y as Float).dp) }
    },
)
