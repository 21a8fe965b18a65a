/*
 * Computes node positions with a spring simulation over plain double arrays, indexed by each
 * node's place in the map. Every iteration first calls checkCancelled, then sums pairwise
 * repulsion and edge attraction into fx and fy. It adds gravity and moves each node along its
 * total force, by no more than a limit that shrinks each step. Only positions change in the
 * returned copy.
 */
package com.dk.kuiver.model.layout

import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.dk.kuiver.model.Kuiver
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Spring layout: every pair of nodes repels, every edge pulls, and the step each node may take
 * shrinks to nothing over the iterations; gravity pulls every node towards the canvas centre. The rest length between two nodes is the spring length
 * plus both nodes' half sizes, so their boxes keep apart. Nodes start on a circle in their map order,
 * so the same graph always ends in the same place.
 */
internal fun Kuiver.forceDirectedLayout(config: LayoutConfig.ForceDirected, checkCancelled: () -> Unit): Kuiver {
    val list = nodes.values.toList()
    val n = list.size
    if (n == 0) return this
    // Gives each id its array slot, so edges can become index pairs.
    val index = list.withIndex().associate { it.value.id to it.index }
    // The radius is half the larger side, so a 120×40 node keeps a 60 dp clearance in every
    // direction.
    val radius = DoubleArray(n) {
        val size = list[it].sizeOrDefault
        max(size.width.value, size.height.value) / 2.0
    }
    // Edges to unknown nodes and self-loops are dropped; a repeated edge stays and pulls twice.
    val links = edges.mapNotNull { e ->
        val a = index[e.fromId]
        val b = index[e.toId]
        if (a != null && b != null && a != b) a to b else null
    }
    val spring = config.springLength.value.toDouble()
    val rest = { a: Int, b: Int -> spring + radius[a] + radius[b] }
    // With the default zero canvas size the centre is (0, 0).
    val cx = config.canvasWidth.value / 2.0
    val cy = config.canvasHeight.value / 2.0
    // The ring's circumference is n times (spring + largest diameter). Example: 4 nodes, spring 80
    // and largest radius 40 give 4·160/(2π) ≈ 101.9 dp.
    val ring = n * (spring + 2 * radius.max()) / (2 * PI)
    // Node i starts at angle 2πi/n around the canvas centre.
    val x = DoubleArray(n) { cx + ring * cos(2 * PI * it / n) }
    val y = DoubleArray(n) { cy + ring * sin(2 * PI * it / n) }

    repeat(config.iterations) { step ->
        checkCancelled()
        val fx = DoubleArray(n)
        val fy = DoubleArray(n)
        // Adds a force of size force(d) along the line from b to a onto a, and the opposite onto
        // b. A positive force pushes them apart and a negative one pulls them together.
        fun push(a: Int, b: Int, force: (Double) -> Double) {
            var dx = x[a] - x[b]
            var dy = y[a] - y[b]
            var d = hypot(dx, dy)
            // Two nodes on one spot are pushed apart along a direction fixed by their indices.
            if (d < 1e-6) {
                dx = cos(a + b.toDouble())
                dy = sin(a + b.toDouble())
                d = 1.0
            }
            val f = force(d) / d
            fx[a] += dx * f
            fy[a] += dy * f
            fx[b] -= dx * f
            fy[b] -= dy * f
        }
        for (a in 0 until n) for (b in a + 1 until n) {
            // Repulsion reaches twice the rest length, so parts that no edge joins stay near each other.
            val r = rest(a, b)
            // The force r²/d equals r at distance r, grows as the nodes close in, and stops beyond
            // 2r.
            push(a, b) { d -> if (d < 2 * r) r * r / d else 0.0 }
        }
        // The pull d²/rest equals rest at d = rest, where it cancels the repulsion r²/d = r, so
        // linked nodes settle at their rest length.
        for ((a, b) in links) push(a, b) { d -> -d * d / rest(a, b) }
        // The cap falls linearly from ring + spring at step 0 to (ring + spring)/iterations at the
        // last step. Example: ring 100, spring 80 and 300 iterations give 90 dp at step 150.
        val limit = (ring + spring) * (1.0 - step.toDouble() / config.iterations)
        for (i in 0 until n) {
            // Gravity grows with the distance from the centre: with 0.05, a node 200 dp away gets
            // 10.
            fx[i] += (cx - x[i]) * config.gravity
            fy[i] += (cy - y[i]) * config.gravity
            val f = hypot(fx[i], fy[i])
            if (f > 0) {
                // Scales the move to length min(f, limit) and keeps its direction.
                val move = min(f, limit) / f
                x[i] += fx[i] * move
                y[i] += fy[i] * move
            }
        }
    }
    // index holds every key of nodes, so getValue finds each id.
    return copy(nodes = nodes.mapValues { (id, node) ->
        val i = index.getValue(id)
        node.copy(position = DpOffset(x[i].dp, y[i].dp))
    })
}
