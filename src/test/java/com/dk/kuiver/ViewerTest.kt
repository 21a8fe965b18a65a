/*
 * Exercises the viewer through Compose UI tests. show composes a 400dp white box holding a viewer
 * over rememberKuiverViewerState, then steps the clock frame by frame until hasFittedInitially is
 * set. Tests then drive touch, mouse and state calls and read back the scale, offset, manual
 * positions, selection, node bounds found by test tag, captured pixels, and what the edge
 * callbacks and the shared AnchorPositionRegistry recorded. The assertions treat one dp as one
 * pixel, so gesture offsets and dp bounds are compared directly. The fields are collectors for
 * this, filled by the callbacks and node content that show passes in.
 */
package com.dk.kuiver

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.LocalSaveableStateRegistry
import androidx.compose.runtime.saveable.SaveableStateRegistry
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.click
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipe
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpRect
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import com.dk.kuiver.model.AnchorOffset
import com.dk.kuiver.model.Kuiver
import com.dk.kuiver.model.KuiverEdge
import com.dk.kuiver.model.KuiverNode
import com.dk.kuiver.model.layout.LayoutConfig
import com.dk.kuiver.renderer.AnchorPositionRegistry
import com.dk.kuiver.renderer.EdgeRendering
import com.dk.kuiver.renderer.KuiverInteractionCallbacks
import com.dk.kuiver.renderer.KuiverNodeScope
import com.dk.kuiver.renderer.KuiverViewer
import com.dk.kuiver.renderer.KuiverViewerConfig
import com.dk.kuiver.renderer.ViewerRenderer
import com.dk.kuiver.ui.EdgeStyle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import kotlin.math.exp

class ViewerTest {
    @get:Rule
    val rule = createComposeRule()

    private lateinit var state: KuiverViewerState
    /**
     * Passed to ViewerRenderer by show's default viewer, so tests can read the anchor offsets that
     * node content records.
     */
    private val registry = AnchorPositionRegistry()
    /**
     * Filled by per-edge content with each edge's start and end points in root coordinates.
     */
    private val ends = mutableMapOf<KuiverEdge, Pair<Offset, Offset>>()
    private val clickedNodes = mutableListOf<String>()
    private var canvasClicks = 0
    /**
     * Counts taps on empty canvas and records clicked node ids in click order.
     */
    private val callbacks = KuiverInteractionCallbacks(onCanvasClick = { canvasClicks++ }, onNodeClick = { clickedNodes += it.id })
    /**
     * With fitToContent off the scale stays at 1: a 200dp gap in the graph shows as 200px on
     * screen in customLayoutPositionsAreShown.
     */
    private val fixed = KuiverViewerConfig(fitToContent = false)

    // Each node is a 40dp blue box with a 10dp anchor "corner" in its bottom-right corner.
    private val nodeBox: @Composable KuiverNodeScope.(KuiverNode) -> Unit = { node ->
        Box(Modifier.size(40.dp).background(Color.Blue).testTag(node.id)) {
            // The tests read this anchor back at (35dp, 35dp): the centre of the 10dp box inside
            // the 40dp node, since 40 − 5 = 35.
            Box(Modifier.align(Alignment.BottomEnd).size(10.dp).anchor("corner"))
        }
    }

    /**
     * autoAdvance sets the clock mode left after the first fit. viewer lets a test swap the
     * composable, while state is still created and assigned by show.
     */
    private fun show(
        kuiver: Kuiver,
        config: KuiverViewerConfig = fixed,
        layout: LayoutConfig = LayoutConfig.Hierarchical(),
        edges: EdgeRendering = EdgeRendering.Batched { EdgeStyle() },
        autoAdvance: Boolean = true,
        viewer: @Composable (KuiverViewerState) -> Unit = { ViewerRenderer(it, Modifier, config, callbacks, registry, nodeBox, edges) },
    ) {
        // Frame by frame until the first fit, so that no animation starts before a test looks.
        rule.mainClock.autoAdvance = false
        rule.setContent {
            // state is assigned during composition, so it is only usable once setContent has
            // composed a frame.
            state = rememberKuiverViewerState(kuiver, layout)
            Box(Modifier.size(400.dp).background(Color.White)) { viewer(state) }
        }
        // Relies on state having been assigned by the first composition; each step advances
        // exactly one frame.
        while (!state.hasFittedInitially) rule.mainClock.advanceTimeByFrame()
        rule.mainClock.autoAdvance = autoAdvance
    }

    /**
     * Returns the node's bounds in dp, found by the test tag that nodeBox sets.
     */
    private fun bounds(id: String) = rule.onNodeWithTag(id).getBoundsInRoot()
    /**
     * Turns a rectangle's centre into an Offset of plain dp values, so it can be compared with
     * pixel offsets.
     */
    private fun DpRect.center() = Offset(((left + right) / 2).value, ((top + bottom) / 2).value)

    @Test
    fun showsMeasuredGraphFittedIntoCanvas() {
        // The convenience KuiverViewer uses its default config, which fits the graph, unlike the
        // fixed config.
        show(graph("a" to "b", "a" to "c")) {
            KuiverViewer(it, nodeContent = nodeBox, edgeStyle = { EdgeStyle() })
        }
        // The node's dimensions come from measuring the 40dp box, not from the input graph.
        assertEquals(DpSize(40.dp, 40.dp), state.layoutedKuiver.nodes.getValue("b").dimensions)
        // The graph is 120dp wide and 160dp high with the default spacings: the height fits 90% of 400dp.
        assertEquals(400f / 160f * 0.9f, state.scale, 0.001f)
        assertEquals(DpOffset.Zero, state.offset)
        val a = bounds("a")
        val b = bounds("b")
        val c = bounds("c")
        // b lies below a and entirely left of c.
        assertTrue(b.top > a.bottom && b.right <= c.left)
        // The b–c row is centred horizontally at 200, and the span from a's top to c's bottom is
        // centred vertically.
        assertEquals(200f, ((b.left + c.right) / 2).value, 0.5f)
        assertEquals(200f, ((a.top + c.bottom) / 2).value, 0.5f)
    }

    @Test
    fun customLayoutPositionsAreShown() {
        show(graph("a" to "b"), layout = LayoutConfig.Custom({ k, c ->
            k.copy(nodes = k.nodes.mapValues { (id, n) -> n.copy(position = DpOffset(if (id == "b") c.canvasWidth / 2 else 0.dp, 0.dp)) })
        }))
        // Only b moves off zero, so the gap between centres is the custom layout's canvasWidth / 2
        // shown at the fixed config's scale.
        assertEquals(200f, bounds("b").center().x - bounds("a").center().x, 0.5f)
    }

    @Test
    fun withoutLayoutConfigTheCallersPositionsAreShown() {
        val kuiver = graph("a" to "b").let { k -> k.copy(nodes = k.nodes.mapValues { (id, n) -> n.copy(position = DpOffset(if (id == "b") 100.dp else 0.dp, 0.dp)) }) }
        // A null layoutConfig keeps the caller's positions; this test uses waitUntil on the
        // auto-advancing clock instead of show.
        rule.setContent {
            state = rememberKuiverViewerState(kuiver, layoutConfig = null)
            Box(Modifier.size(400.dp)) { ViewerRenderer(state, Modifier, fixed, callbacks, registry, nodeBox, EdgeRendering.Batched { EdgeStyle() }) }
        }
        rule.waitUntil { state.hasFittedInitially }
        // The 100dp gap given in the input appears as 100px on screen.
        assertEquals(100f, bounds("b").center().x - bounds("a").center().x, 0.5f)
    }

    @Test
    fun canvasDragPansAndPinchZoomsWithinMaxScale() {
        show(graph("a" to "b"), config = fixed.copy(maxScale = 2f))
        // A 100 by 50 pixel drag on empty canvas shifts the offset by the same amounts.
        rule.onRoot().performTouchInput { swipe(Offset(20f, 20f), Offset(120f, 70f)) }
        rule.waitForIdle()
        assertEquals(100f, state.offset.x.value, 0.5f)
        assertEquals(50f, state.offset.y.value, 0.5f)
        // The fingers spread from 100 to 300 apart, a factor of 3, which maxScale caps at 2.
        rule.onRoot().performTouchInput { pinch(Offset(150f, 350f), Offset(50f, 350f), Offset(250f, 350f), Offset(350f, 350f)) }
        rule.waitForIdle()
        assertEquals(2f, state.scale)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun wheelZoomsAboutPointerOrPans() {
        var zoom = true
        // The zoom condition reads the var each time it is called, so setting zoom to false later
        // switches the wheel to panning.
        show(graph("a" to "b"), config = fixed.copy(zoomConditionDesktop = { zoom }, panVelocity = 10f))
        // One scroll step of −1 at (300, 200) zooms in by a factor of exp(0.05).
        rule.onRoot().performMouseInput { moveTo(Offset(300f, 200f)); scroll(-1f) }
        rule.waitForIdle()
        val factor = exp(0.05f)
        assertEquals(factor, state.scale, 0.001f)
        // The point under the pointer, 100dp right of the centre, stays where it was.
        assertEquals(100f * (1 - factor), state.offset.x.value, 0.01f)
        zoom = false
        // With zooming off, a scroll of 2 pans y by −2 × panVelocity 10 = −20 and leaves the scale
        // as it was.
        rule.onRoot().performMouseInput { scroll(2f) }
        rule.waitForIdle()
        assertEquals(factor, state.scale, 0.001f)
        assertEquals(-20f, state.offset.y.value, 0.01f)
    }

    @Test
    fun tapOnEmptyCanvasClearsSelectionAndCallsBack() {
        show(graph("a" to "b"))
        // Selection is set on the UI thread once composition has settled.
        rule.runOnIdle { state.interaction.selectNode("a", SelectionMode.SINGLE) }
        // (20, 20) hits no node, so the tap clears the selection and calls onCanvasClick once.
        rule.onRoot().performTouchInput { click(Offset(20f, 20f)) }
        rule.waitForIdle()
        assertEquals(emptySet<String>(), state.interaction.selectedNodeIds)
        assertEquals(1, canvasClicks)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun clickSelectsNodesAndHoverMarksThem() {
        show(graph("a" to "b", "a" to "c"), config = fixed.copy(selectionMode = SelectionMode.MULTIPLE))
        // In MULTIPLE mode a second click on a deselects it, so a, b, a leaves only b selected.
        for (id in listOf("a", "b", "a")) rule.onNodeWithTag(id).performTouchInput { click() }
        rule.waitForIdle()
        assertEquals(setOf("b"), state.interaction.selectedNodeIds)
        assertEquals(listOf("a", "b", "a"), clickedNodes)
        // Node clicks do not count as canvas clicks and do not pan the view.
        assertEquals(0, canvasClicks)
        assertEquals(DpOffset.Zero, state.offset)
        // Hovering c sets hoveredNodeId, and moving to an empty spot at (5, 5) clears it.
        rule.onNodeWithTag("c").performMouseInput { moveTo(center) }
        rule.waitForIdle()
        assertEquals("c", state.interaction.hoveredNodeId)
        rule.onRoot().performMouseInput { moveTo(Offset(5f, 5f)) }
        rule.waitForIdle()
        assertEquals(null, state.interaction.hoveredNodeId)
    }

    @Test
    fun draggedNodeStaysWithoutMovingOthersAndSurvivesRelayout() {
        show(graph("a" to "b", "a" to "c"))
        // At scale 2, every screen pixel a node is dragged moves it half a dp in the graph.
        rule.runOnIdle { state.updateTransform(2f, DpOffset.Zero) }
        val a = bounds("a")
        val c = bounds("c")
        val start = state.layoutedKuiver.nodes.getValue("c").position
        // The pointer stays down, so the drag offset is still live state: 30 + 30 px across and 40
        // px down.
        rule.onNodeWithTag("c").performTouchInput { down(center); moveBy(Offset(30f, 0f)); moveBy(Offset(30f, 40f)) }
        rule.waitForIdle()
        // 60 by 40 screen pixels are 30 by 20 dp in the graph at scale 2.
        assertEquals(DpOffset(30.dp, 20.dp), state.interaction.dragOffsetOf("c"))
        // The clock is frozen so one frame after release can be checked: the drag offset has
        // become the manual position start + (30, 20) dp.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithTag("c").performTouchInput { up() }
        rule.mainClock.advanceTimeByFrame()
        assertEquals(start + DpOffset(30.dp, 20.dp), state.manualPositions["c"])
        // c moved the full 60 by 40 screen pixels, while a did not move.
        assertEquals(c.center() + Offset(60f, 40f), bounds("c").center())
        assertEquals(a, bounds("a"))
        rule.mainClock.autoAdvance = true

        // A changed graph is laid out again, but c keeps its manual position.
        rule.runOnIdle { state.kuiver = graph("a" to "b", "a" to "c", "b" to "d") }
        rule.waitUntil { "d" in state.layoutedKuiver.nodes }
        assertEquals(start + DpOffset(30.dp, 20.dp), state.layoutedKuiver.nodes.getValue("c").position)
        val key = state.layoutKey
        // relayout clears all manual positions and raises layoutKey by one, so c leaves its
        // dragged place.
        rule.runOnIdle { state.relayout() }
        rule.waitUntil { state.layoutedKuiver.nodes.getValue("c").position != start + DpOffset(30.dp, 20.dp) }
        assertEquals(emptyMap<String, DpOffset>(), state.manualPositions)
        assertEquals(key + 1, state.layoutKey)
    }

    @Test
    fun changedGraphAnimatesAndForgetsRemovedNodes() {
        // With a linear 1000ms tween, half the motion is done after 500ms.
        show(graph("a" to "b", "a" to "c"), config = fixed.copy(layoutAnimationSpec = tween(1000, easing = LinearEasing)))
        val b = bounds("b").center()
        rule.runOnIdle { state.interaction.selectNode("c", SelectionMode.SINGLE) }
        // c's anchor is registered while c is shown.
        assertNotNull(registry.getAnchorOffset("c", "corner"))
        // No new node, so no later relayout for its measured size restarts the animation midway.
        rule.runOnIdle { state.kuiver = graph("a" to "b") }
        // After the layout without c arrives, the clock is frozen so the middle of the animation
        // can be sampled; the 2px tolerance absorbs any frames run before the freeze.
        rule.waitUntil { "c" !in state.layoutedKuiver.nodes }
        rule.mainClock.autoAdvance = false
        rule.mainClock.advanceTimeBy(500)
        // b stands alone in its layer now: halfway through the animation it is halfway to the centre.
        val middle = bounds("b").center()
        // Worked: halfway from b's old x to 200 is (b.x + 200) / 2.
        assertEquals((b.x + 200f) / 2, middle.x, 2f)
        rule.mainClock.autoAdvance = true
        rule.waitForIdle()
        assertEquals(200f, bounds("b").center().x, 0.5f)
        // A removed node is no longer composed, drops out of the selection, and has its anchor
        // forgotten.
        rule.onNodeWithTag("c").assertDoesNotExist()
        assertEquals(emptySet<String>(), state.interaction.selectedNodeIds)
        assertEquals(null, registry.getAnchorOffset("c", "corner"))
    }

    @Test
    fun centerGraphAnimatesToTheFit() {
        // The default config fits the graph, so scale holds the fit scale after show.
        show(graph("a" to "b"), config = KuiverViewerConfig())
        val fit = state.scale
        rule.runOnIdle {
            state.updateTransform(0.5f, DpOffset(30.dp, 10.dp))
            // An animated centerGraph only sets pendingAnimation to the fit scale; the current
            // scale stays 0.5 until frames run.
            state.centerGraph(animated = true)
            assertEquals(fit, state.pendingAnimation!!.scale)
            assertEquals(0.5f, state.scale)
        }
        rule.waitForIdle()
        // Once idle, the view is back at the fit scale with a zero offset.
        assertEquals(fit, state.scale, 0.001f)
        assertEquals(0f, state.offset.x.value, 0.01f)
        assertEquals(0f, state.offset.y.value, 0.01f)
    }

    @Test
    fun perEdgeContentGetsEndpointsOutsideNodesAndLoopOnTop() {
        show(graph("a" to "b", "b" to "b")) {
            // The edge content records its endpoints instead of drawing.
            KuiverViewer(it, config = fixed, nodeContent = nodeBox, edgeContent = { e, s, t -> ends[e] = s to t })
        }
        val a = bounds("a")
        val b = bounds("b")
        val (start, end) = ends.getValue(KuiverEdge("a", "b"))
        // The straight edge starts 4px below a's bottom centre and ends 4px above b's top centre,
        // outside both nodes.
        assertEquals(Offset(a.center().x, a.bottom.value + 4f), start)
        assertEquals(Offset(b.center().x, b.top.value - 4f), end)
        val (loopStart, loopEnd) = ends.getValue(KuiverEdge("b", "b"))
        // The self-loop starts and ends on b's top edge, 6px either side of its centre, without
        // the 4px gap.
        assertEquals(Offset(b.center().x - 6f, b.top.value), loopStart)
        assertEquals(Offset(b.center().x + 6f, b.top.value), loopEnd)
    }

    @Test
    fun batchedEdgeIsDrawnWithArrowAndLabel() {
        show(graph("a" to "b"), edges = EdgeRendering.Batched { EdgeStyle(color = Color.Red, width = 4.dp, label = "next") })
        val a = bounds("a")
        val b = bounds("b")
        val pixels = rule.onRoot().captureToImage().toPixelMap()
        val x = a.center().x.toInt()
        // 8px below a, in a's centre column, lies on the red line.
        assertEquals(Color.Red, pixels[x, a.bottom.value.toInt() + 8])
        // 7px before the tip the arrow head is 7px wide, wider than the 4px line.
        assertEquals(Color.Red, pixels[x + 2, b.top.value.toInt() - 11])
        // The same 2px step right of centre near a falls outside the 4px line, so the red pixel
        // just above b must belong to the arrow head.
        assertEquals(Color.White, pixels[x + 2, a.bottom.value.toInt() + 8])
        val label = rule.onNodeWithText("next").getBoundsInRoot().center()
        // The label is centred within 1px of the midpoint between a's bottom and b's top, in a's
        // column.
        assertEquals(0f, (label - Offset(a.center().x, (a.bottom.value + b.top.value) / 2)).getDistance(), 1f)
    }

    @Test
    fun anchoredEdgeEndsAtAnchorOfCallersRegistry() {
        // Only this edge names fromAnchor, and PerEdge rendering records its endpoints into ends.
        show(
            Kuiver(listOf("a", "b").associateWith { KuiverNode(it) }, listOf(KuiverEdge("a", "b", fromAnchor = "corner"))),
            edges = EdgeRendering.PerEdge { e, s, t -> ends[e] = s to t },
        )
        assertEquals(AnchorOffset(35.dp, 35.dp), registry.getAnchorOffset("a", "corner"))
        val a = bounds("a")
        // The edge starts at the anchor offset from a's top-left corner, without the 4px gap used
        // for plain edges.
        assertEquals(Offset(a.left.value + 35f, a.top.value + 35f), ends.values.single().first)
    }

    @Test
    fun debugBoundsAreDrawnAndContentFadesIn() {
        val fade = tween<Float>(1000, easing = LinearEasing)
        // The clock stays manual after show, so the fade can be sampled at 500ms.
        show(graph("a" to "b", "a" to "c"), config = fixed.copy(showDebugBounds = true, enterAnimationSpec = fade), autoAdvance = false)
        rule.mainClock.advanceTimeBy(500)
        val a = bounds("a")
        val b = bounds("b")
        val half = rule.onRoot().captureToImage().toPixelMap()[a.center().x.toInt(), a.center().y.toInt()]
        // Blue at half opacity over white leaves the red channel near 0.5 and the blue channel at
        // 1.
        assertTrue("half faded: $half", half.red in 0.3f..0.7f && half.blue == 1f)
        rule.mainClock.autoAdvance = true
        rule.waitForIdle()
        val pixels = rule.onRoot().captureToImage().toPixelMap()
        assertEquals(Color.Blue, pixels[a.center().x.toInt(), a.center().y.toInt()])
        // The 1px outline straddles the left side of b's column, half on each pixel.
        val outline = pixels[b.left.value.toInt(), a.center().y.toInt()]
        // Full red with reduced green means a red stroke covers part of the pixel.
        assertTrue("outline: $outline", outline.red == 1f && outline.green < 0.6f)
    }

    @Test
    fun savedStateRestoresGraphViewAndDraggedPlaces() {
        // Saves and restores as Compose's StateRestorationTester does, which desktop does not implement.
        var registry = SaveableStateRegistry(null) { true }
        // Setting shown to false removes the content and setting it to true adds it back, which
        // makes rememberSaveable save and then restore.
        var shown by mutableStateOf(true)
        rule.setContent {
            // Values remembered with rememberSaveable in this subtree are stored in whatever
            // registry the var holds when composed.
            if (shown) CompositionLocalProvider(LocalSaveableStateRegistry provides registry) {
                state = rememberSaveableKuiverViewerState(graph("a" to "b", "a" to "c"))
                Box(Modifier.size(400.dp)) { KuiverViewer(state, nodeContent = nodeBox, edgeStyle = { EdgeStyle() }) }
            }
        }
        rule.waitUntil { state.hasFittedInitially }
        // Pans the canvas, drags c to give it a manual position, and then changes the graph, so
        // every kind of saved value is non-default.
        rule.onRoot().performTouchInput { swipe(Offset(20f, 20f), Offset(60f, 20f)) }
        rule.onNodeWithTag("c").performTouchInput { swipe(center, center + Offset(50f, 30f)) }
        rule.runOnIdle { state.kuiver = graph("a" to "b", "a" to "c", "c" to "d") }
        rule.waitUntil { "d" in state.layoutedKuiver.nodes }
        val before = state
        val c = bounds("c")
        // performSave snapshots the saved values into a new registry before the content is
        // removed; the next step composes again from that registry.
        rule.runOnIdle { registry = SaveableStateRegistry(registry.performSave()) { true }.also { shown = false } }
        rule.runOnIdle { shown = true }
        // Waits for a new state instance that has laid out the restored graph.
        rule.waitUntil { state !== before && "d" in state.layoutedKuiver.nodes }
        assertEquals(before.kuiver, state.kuiver)
        assertEquals(before.scale, state.scale)
        assertEquals(before.offset, state.offset)
        // The restored state counts as already fitted, so it keeps the saved view instead of
        // fitting again.
        assertTrue(state.hasFittedInitially)
        assertEquals(before.manualPositions, state.manualPositions)
        // c is restored to the same screen bounds, combining the restored view with its restored
        // manual position.
        assertEquals(c, bounds("c"))
    }
}
