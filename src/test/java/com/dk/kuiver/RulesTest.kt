/*
 * Runs composition-free checks of three rules. It tests how selection modes change the selected
 * set, and how manual positions held in KuiverViewerState override a fresh layout until relayout
 * clears them. It also tests which points edgePoints returns for each EdgeShape.
 */
package com.dk.kuiver

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.dk.kuiver.renderer.edgePoints
import com.dk.kuiver.ui.EdgeShape
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    @Test
    fun selectionModes() {
        val interaction = KuiverInteractionState()
        // MULTIPLE adds to the selection, SINGLE replaces it with one id, and NONE leaves it
        // empty.
        interaction.selectNode("a", SelectionMode.MULTIPLE)
        interaction.selectNode("b", SelectionMode.MULTIPLE)
        assertEquals(setOf("a", "b"), interaction.selectedNodeIds)
        interaction.selectNode("c", SelectionMode.SINGLE)
        assertEquals(setOf("c"), interaction.selectedNodeIds)
        interaction.selectNode("a", SelectionMode.NONE)
        assertEquals(emptySet<String>(), interaction.selectedNodeIds)
    }

    @Test
    fun manualPositionsSurviveRelayoutUntilRelayoutCall() {
        val state = KuiverViewerState(graph("a" to "b"))
        val laidOut = graph("a" to "b", "b" to "c")
        // With no manual positions, the policy returns the very same instance rather than a copy.
        assertSame(laidOut, state.withRelayoutPolicyApplied(laidOut))
        // "gone" is not in the laid-out graph; the key-set check below shows it is dropped rather
        // than added as a node.
        state.restoreManualPositions(mapOf("b" to DpOffset(5.dp, 6.dp), "gone" to DpOffset.Zero))
        val kept = state.withRelayoutPolicyApplied(laidOut)
        assertEquals(DpOffset(5.dp, 6.dp), kept.nodes.getValue("b").position)
        assertEquals(laidOut.nodes.keys, kept.nodes.keys)
        // relayout moves layoutKey to 1 and clears the manual positions, so the policy again
        // returns laidOut untouched.
        state.relayout()
        assertEquals(1, state.layoutKey)
        assertSame(laidOut, state.withRelayoutPolicyApplied(laidOut))
    }

    @Test
    fun edgeShapes() {
        val start = Offset(0f, 0f)
        val end = Offset(100f, 60f)
        // AUTO without a reverse edge, and STRAIGHT in every case, give just the two endpoints.
        assertEquals(listOf(start, end), edgePoints(EdgeShape.AUTO, start, end, isSelfLoop = false, hasReverse = false))
        assertEquals(listOf(start, end), edgePoints(EdgeShape.STRAIGHT, start, end, isSelfLoop = false, hasReverse = true))
        // AUTO curves where the reverse edge exists, and the two curves bend to opposite sides.
        val there = edgePoints(EdgeShape.AUTO, start, end, isSelfLoop = false, hasReverse = true)
        val back = edgePoints(EdgeShape.AUTO, end, start, isSelfLoop = false, hasReverse = true)
        assertEquals(end, there.last())
        // The straight line's midpoint has y 30; the forward curve passes above it at point 12 and
        // the reverse curve below.
        assertTrue(there[12].y < 30f && back[12].y > 30f)
        // CURVED gives the same points as AUTO with a reverse edge, even when no reverse edge
        // exists.
        assertEquals(there, edgePoints(EdgeShape.CURVED, start, end, isSelfLoop = false, hasReverse = false))
        val loopEnd = Offset(20f, 0f)
        // A self-loop rises above its endpoints, staying within 100 pixels of them.
        assertTrue(edgePoints(EdgeShape.AUTO, start, loopEnd, isSelfLoop = true, hasReverse = true).all { it.y <= 0f && it.y > -100f })
        // ORTHOGONAL bends at half the height, 30 of 60: down, across, then down to the end.
        assertEquals(
            listOf(start, Offset(0f, 30f), Offset(100f, 30f), end),
            edgePoints(EdgeShape.ORTHOGONAL, start, end, isSelfLoop = false, hasReverse = false),
        )
        // RIGHT_ANGLE has a single corner: across first, then down.
        assertEquals(listOf(start, Offset(100f, 0f), end), edgePoints(EdgeShape.RIGHT_ANGLE, start, end, isSelfLoop = false, hasReverse = false))
    }
}
