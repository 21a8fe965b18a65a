/*
 * Composes the nodes and handles their pointer input. Each node is a keyed Box with three jobs.
 * Its layout modifier reads the position from the transition and the drag offset at placement
 * time. Its onPlaced hands coordinates to the KuiverNodeScope for anchors, and its onSizeChanged
 * reports the measured size upward. Two pointerInput handlers run side by side: one tracks hover
 * through Enter and Exit events. The other uses touch slop to tell a click from a drag, then
 * drives either the selection and click callback or the drag calls.
 */
package com.dk.kuiver.renderer

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpSize
import com.dk.kuiver.KuiverViewerState
import com.dk.kuiver.model.Kuiver
import com.dk.kuiver.model.KuiverNode

/**
 * Composes each node of the laid-out graph that the caller's graph still holds, centred at the canvas
 * centre plus its animated target plus its drag offset, and reports its measured size. A click selects
 * the node, a drag moves it, and the node consumes its pointer events so the canvas sees none of them.
 */
@Composable
fun NodeLayer(
    layoutedKuiver: Kuiver,
    kuiver: Kuiver,
    centerX: Dp,
    centerY: Dp,
    targets: Map<String, DpOffset>,
    transition: LayoutTransition,
    state: KuiverViewerState,
    config: KuiverViewerConfig,
    callbacks: KuiverInteractionCallbacks,
    skipAnimation: Boolean,
    onDimensionsMeasured: (String, DpSize) -> Unit,
    nodeContent: @Composable KuiverNodeScope.(KuiverNode) -> Unit,
) {
    val registry = LocalAnchorRegistry.current
    val density = LocalDensity.current
    val interaction = state.interaction
    // The pointer coroutines restart only when the node id changes, so they read config and
    // callbacks through these holders to see the latest values.
    val currentConfig = rememberUpdatedState(config)
    val currentCallbacks = rememberUpdatedState(callbacks)

    for (node in layoutedKuiver.nodes.values) {
        // A node that is still laid out but gone from the caller's graph is not composed.
        if (node.id !in kuiver.nodes) continue
        key(node.id) {
            // A new scope is made only when the registry or density changes. Its nodeCoordinates
            // stay null until the next onPlaced.
            val scope = remember(registry, density) { KuiverNodeScope(node.id, registry, density) }
            Box(
                Modifier
                    .layout { measurable, constraints ->
                        val placeable = measurable.measure(constraints)
                        layout(placeable.width, placeable.height) {
                            // Read while placing, so animation and drag move the node without recomposing it.
                            val position = transition.positionOf(node.id, targets, skipAnimation) +
                                interaction.dragOffsetOf(node.id)
                            // The node is centred on its point. Example: at density 1, centre 200
                            // dp and position x −50 dp put a 60 px wide node at 150 − 30 = 120 px.
                            placeable.place(
                                (centerX + position.x).roundToPx() - placeable.width / 2,
                                (centerY + position.y).roundToPx() - placeable.height / 2,
                            )
                        }
                    }
                    .onPlaced { scope.nodeCoordinates = it }
                    .onSizeChanged { onDimensionsMeasured(node.id, with(density) { DpSize(it.width.toDp(), it.height.toDp()) }) }
                    .pointerInput(node.id) {
                        // Events are only observed here and never consumed, so the gesture handler
                        // below still receives them.
                        awaitPointerEventScope {
                            while (true) {
                                val event = awaitPointerEvent()
                                if (event.type == PointerEventType.Enter) {
                                    // Enter takes the hover unconditionally, so the node entered
                                    // last holds it.
                                    interaction.hoveredNodeId = node.id
                                } else if (event.type == PointerEventType.Exit && interaction.hoveredNodeId == node.id) {
                                    // Cleared only if this node still holds the hover, so an Exit
                                    // arriving after another node's Enter leaves that node
                                    // hovered.
                                    interaction.hoveredNodeId = null
                                }
                            }
                        }
                    }
                    .pointerInput(node.id) {
                        awaitEachGesture {
                            val down = awaitFirstDown()
                            down.consume()
                            var moved = Offset.Zero
                            var dragging = false
                            while (true) {
                                // Only the pointer that went down is followed; other pointers are
                                // ignored.
                                val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                                if (!change.pressed) {
                                    change.consume()
                                    // A release after the slop was passed ends the drag; a release
                                    // before it counts as a click.
                                    if (dragging) {
                                        state.endNodeDrag()
                                    } else {
                                        interaction.selectNode(node.id, currentConfig.value.selectionMode)
                                        // The callback gets the node as it stands in the viewer
                                        // state's laid-out graph, and is skipped if that graph no
                                        // longer holds the id.
                                        state.layoutedKuiver.nodes[node.id]?.let { currentCallbacks.value.onNodeClick?.invoke(it) }
                                    }
                                    break
                                }
                                // Positions are local to the scaled layer, so they are already in graph units.
                                var delta = change.positionChange()
                                change.consume()
                                moved += delta
                                // The slop is measured on the summed movement, so many small moves
                                // add up.
                                if (!dragging && moved.getDistance() > viewConfiguration.touchSlop) {
                                    dragging = true
                                    interaction.startDrag(node.id)
                                    // The first drag step applies everything moved so far, so the
                                    // node catches up with the pointer. Example: with an 8 px
                                    // slop, moves of 5 then 5 start the drag on 10 and dragBy gets
                                    // 10 px.
                                    delta = moved
                                }
                                // Pixels become dp through the pointer-input scope's density.
                                if (dragging) interaction.dragBy(DpOffset(delta.x.toDp(), delta.y.toDp()))
                            }
                        }
                    },
            ) {
                scope.nodeContent(node)
            }
        }
    }
}
