/*
 * Tests the layout step on small graphs built by graph. Each graph is laid out with the
 * hierarchical, force-directed and custom configs, and the tests check node positions, spacing and
 * edge direction. They also check that laying out the same input twice gives an equal result, and
 * that a throwing progress callback stops a force-directed run.
 */
package com.dk.kuiver

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import com.dk.kuiver.model.Kuiver
import com.dk.kuiver.model.KuiverEdge
import com.dk.kuiver.model.KuiverNode
import com.dk.kuiver.model.layout.LayoutConfig
import com.dk.kuiver.model.layout.layout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.hypot

/**
 * Node ids default to every edge endpoint in first-seen order, with duplicates removed. Passing
 * ids explicitly can add nodes that have no edges, as the force-directed test does with c and d.
 */
fun graph(vararg edges: Pair<String, String>, ids: List<String> = edges.flatMap { it.toList() }.distinct()) =
    Kuiver(ids.associateWith { KuiverNode(it) }, edges.map { KuiverEdge(it.first, it.second) })

class LayoutTest {
    // Gives the straight-line distance between two node positions in dp values; getValue throws if
    // either id is absent.
    private fun Kuiver.distance(a: String, b: String) = nodes.getValue(a).position.let { p ->
        val q = nodes.getValue(b).position
        hypot((p.x - q.x).value, (p.y - q.y).value)
    }

    @Test
    fun hierarchicalLayersPointEdgesDownWithoutOverlapAndEndsOnCycles() {
        val sizes = mapOf("b" to DpSize(100.dp, 30.dp), "c" to DpSize(50.dp, 60.dp))
        val input = graph("a" to "b", "a" to "c", "b" to "d", "c" to "d", "d" to "a", "d" to "d")
            .withMeasuredDimensions(sizes)
        val config = LayoutConfig.Hierarchical(levelSpacing = 20.dp, nodeSpacing = 10.dp)
        val out = input.layout(config)
        // Maps each node id to its vertical position, so an edge points down exactly when its
        // source has the smaller y.
        val y = out.nodes.mapValues { it.value.position.y }
        // Only d -> a, which closes the cycle, and the self-loop may not point down.
        assertEquals(listOf("d" to "a", "d" to "d"), input.edges.filter { y[it.fromId]!! >= y[it.toId]!! }.map { it.fromId to it.toId })
        val b = out.nodes.getValue("b").position
        val c = out.nodes.getValue("c").position
        assertEquals(b.y, c.y)
        // b and c must sit at least 85dp apart in x: half of 100, plus half of 50, plus the 10dp
        // node spacing, less a float tolerance of 0.01.
        assertTrue(kotlin.math.abs((b.x - c.x).value) >= (100 + 50) / 2 + 10 - 0.01)
        // The layer below b and c starts under the taller of them plus the spacing.
        assertEquals(c.y + 30.dp + 20.dp + 40.dp, y.getValue("d"))
        // Layout is deterministic: the same input and config give an equal Kuiver a second time.
        assertEquals(out, input.layout(config))
    }

    @Test
    fun forceDirectedRepelsPullsAndRepeats() {
        // Only a and b are joined, b also has a self-loop, and c and d are isolated.
        val input = graph("a" to "b", "b" to "b", ids = listOf("a", "b", "c", "d"))
        val config = LayoutConfig.ForceDirected(canvasWidth = 400.dp, canvasHeight = 400.dp)
        val out = input.layout(config)
        assertEquals(out, input.layout(config))
        // The a–b edge pulls its ends closer together than the unconnected pair a and c.
        assertTrue(out.distance("a", "b") < out.distance("a", "c"))
        val ids = out.nodes.keys.toList()
        // Each unordered pair is checked once, using the larger of the x and y gaps, which must
        // reach 80dp.
        for (i in ids.indices) for (j in i + 1 until ids.size) {
            val p = out.nodes.getValue(ids[i]).position
            val q = out.nodes.getValue(ids[j]).position
            assertTrue("${ids[i]} and ${ids[j]} overlap", maxOf(kotlin.math.abs((p.x - q.x).value), kotlin.math.abs((p.y - q.y).value)) >= 80f)
        }
    }

    @Test
    fun forceDirectedStopsWhenCancelled() {
        var calls = 0
        // The trailing lambda is called during the layout; runCatching captures the error it
        // throws on the fifth call.
        val stop = runCatching {
            graph("a" to "b").layout(LayoutConfig.ForceDirected(iterations = 100)) { if (++calls == 5) error("cancelled") }
        }
        assertTrue(stop.isFailure)
        // Exactly five calls show the run stopped at the first throw instead of finishing all 100
        // iterations.
        assertEquals(5, calls)
    }

    @Test
    fun customLayoutGetsGraphAndConfig() {
        val input = graph("a" to "b")
        // The custom function receives both the graph and the config, and here places every node
        // at x equal to the config's canvasWidth.
        val config = LayoutConfig.Custom({ k, c ->
            k.copy(nodes = k.nodes.mapValues { it.value.copy(position = androidx.compose.ui.unit.DpOffset(c.canvasWidth, 0.dp)) })
        }, canvasWidth = 123.dp)
        assertEquals(123.dp, input.layout(config).nodes.getValue("b").position.x)
        // The result differs from the input, whose nodes do not have the custom positions.
        assertNotEquals(input, input.layout(config))
    }
}
