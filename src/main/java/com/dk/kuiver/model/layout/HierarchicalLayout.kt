/*
 * Assigns each node a layer with a depth-first search, then lays the layers out as centred rows.
 * The search fills parents (the kept edges reversed) and a finishing order. Walking that order
 * backwards places each node one layer below its deepest parent. Rows are built from top to
 * bottom, and each row's order uses the columns recorded for the rows above, so the rows must be
 * placed in level order. checkCancelled runs once per row.
 */
package com.dk.kuiver.model.layout

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.dk.kuiver.model.Kuiver

/**
 * Places the nodes in layers from top to bottom so that edges point down. Edges that close a cycle are
 * left out when the layers are chosen, and self-loops play no part. Within a layer, nodes stand side by
 * side in the order of their parents, [LayoutConfig.Hierarchical.nodeSpacing] apart.
 */
internal fun Kuiver.hierarchicalLayout(config: LayoutConfig.Hierarchical, checkCancelled: () -> Unit): Kuiver {
    val ids = nodes.keys.toList()
    // Self-loops and edges to unknown nodes are removed here, before targets and hasParent are
    // built from links.
    val links = edges.filter { it.fromId != it.toId && it.fromId in nodes && it.toId in nodes }
    val targets = links.groupBy({ it.fromId }, { it.toId })

    // Depth-first search, sources first. An edge back to a node still being visited closes a cycle
    // and is dropped; the rest form a graph without cycles.
    val visiting = mutableSetOf<String>()
    val done = mutableSetOf<String>()
    val finished = mutableListOf<String>()
    val parents = mutableMapOf<String, MutableList<String>>()
    fun visit(id: String) {
        visiting += id
        for (to in targets[id].orEmpty()) {
            // A back edge is skipped before it is recorded, so no parent cycle can form.
            if (to in visiting) continue
            parents.getOrPut(to) { mutableListOf() } += id
            // A node that is already done still records this parent, so a node reached from two
            // places gets both parents.
            if (to !in done) visit(to)
        }
        visiting -= id
        done += id
        finished += id
    }
    val hasParent = links.map { it.toId }.toSet()
    (ids.filter { it !in hasParent } + ids).forEach { if (it !in done) visit(it) }

    // Reversed finishing order puts every parent before its children: each node goes one layer
    // below its lowest parent.
    val level = mutableMapOf<String, Int>()
    // Reversed finishing order is a topological order of the kept edges, so every parent's level
    // is set before getValue reads it.
    for (id in finished.asReversed()) {
        // Example: with a→b, a→c and b→c, c's parents sit at levels 0 and 1, so c goes to level 2.
        level[id] = parents[id]?.maxOf { level.getValue(it) + 1 } ?: 0
    }

    val sizeOf = { id: String -> nodes.getValue(id).sizeOrDefault }
    val column = mutableMapOf<String, Int>()
    val placed = mutableMapOf<String, DpOffset>()
    var top = 0.dp
    // toSortedMap makes the rows run from level 0 downwards.
    for (row in ids.groupBy { level.getValue(it) }.toSortedMap().values) {
        checkCancelled()
        // Each node follows the mean column of its parents, which keeps edges from crossing needlessly.
        val ordered = row.withIndex()
            .sortedBy { (i, id) -> parents[id]?.map { column.getValue(it) }?.average() ?: i.toDouble() }
            .map { it.value }
        // The row is as tall as its tallest node, and every node is centred vertically in that
        // band.
        val height = ordered.maxOf { sizeOf(it).height }
        val width = ordered.fold(0.dp) { sum, id -> sum + sizeOf(id).width } + config.nodeSpacing * (ordered.size - 1)
        // Example: two 80 dp nodes with 40 dp spacing make the row 200 wide. On a 400 dp canvas
        // left starts at 100, so the centres fall at 140 and 260.
        var left: Dp = config.canvasWidth / 2 - width / 2
        ordered.forEachIndexed { i, id ->
            column[id] = i
            placed[id] = DpOffset(left + sizeOf(id).width / 2, top + height / 2)
            left += sizeOf(id).width + config.nodeSpacing
        }
        // The next row starts below this band plus levelSpacing.
        top += height + config.levelSpacing
    }
    // Every id was visited and given a level, so placed holds every node.
    return copy(nodes = nodes.mapValues { (id, node) -> node.copy(position = placed.getValue(id)) })
}
