package com.dk.kuiver.renderer

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import com.dk.kuiver.KuiverViewerState
import com.dk.kuiver.model.KuiverEdge
import com.dk.kuiver.model.KuiverNode
import com.dk.kuiver.ui.EdgeStyle
import com.dk.kuiver.util.calculatePositionBounds
import kotlinx.coroutines.launch

/**
 * Composable that renders a Kuiver diagram.
 *
 * This is the main entry point for displaying Kuiver graphs. It provides:
 * - Pan and zoom gesture handling
 * - Node selection and dragging
 * - Smooth position animations during layout changes
 * - Per-edge rendering through a consumer-provided composable
 * - Optional manual and automatic layout support
 *
 * Example usage:
 * ```
 * KuiverViewer(
 *     state = state,
 *     modifier = Modifier.fillMaxSize(),
 *     nodeContent = { node ->
 *         // ...
 *     },
 *     edgeContent = { edge, from, to ->
 *         // ...
 *     }
 * )
 * ```
 *
 * @param state The viewer state
 * @param modifier Modifier applied to the root container
 * @param nodeContent Composable defined by the consumer to render each node
 * @param config Settings for selection, gesture handling, and feature toggling
 * @param edgeContent Lambda defined by the consumer to render every edge with provided anchors
 */
@Composable
fun KuiverViewer(
    state: KuiverViewerState,
    modifier: Modifier = Modifier,
    config: KuiverViewerConfig = KuiverViewerConfig(),
    callbacks: KuiverInteractionCallbacks = KuiverInteractionCallbacks.none,
    nodeContent: @Composable KuiverNodeScope.(KuiverNode) -> Unit,
    edgeContent: @Composable (KuiverEdge, Offset, Offset) -> Unit,
) {
    // A new PerEdge is created only when a different edgeContent instance is passed in.
    val edges = remember(edgeContent) {
        EdgeRendering.PerEdge(content = edgeContent)
    }
    KuiverViewer(state, modifier, config, callbacks, nodeContent, edges)
}

/**
 * Composable that renders a Kuiver diagram.
 *
 * This is the main entry point for displaying Kuiver graphs. It provides:
 * - Pan and zoom gesture handling
 * - Node selection and dragging
 * - Smooth position animations during layout changes
 * - Batched edge rendering styled per edge
 * - Optional manual and automatic layout support
 *
 * Example usage:
 * ```
 * KuiverViewer(
 *     state = state,
 *     modifier = Modifier.fillMaxSize(),
 *     nodeContent = { node ->
 *         // ...
 *     },
 *     edgeStyle = { edge ->
 *         // ...
 *     }
 * )
 * ```
 *
 * @param state The viewer state
 * @param modifier Modifier applied to the root container
 * @param nodeContent Composable defined by the consumer to render each node
 * @param config Settings for selection, gesture handling, and feature toggling
 * @param edgeStyle Styling settings defined by the consumer to render every edge with provided anchors
 */
@Composable
fun KuiverViewer(
    state: KuiverViewerState,
    modifier: Modifier = Modifier,
    config: KuiverViewerConfig = KuiverViewerConfig(),
    callbacks: KuiverInteractionCallbacks = KuiverInteractionCallbacks.none,
    nodeContent: @Composable KuiverNodeScope.(KuiverNode) -> Unit,
    edgeStyle: (KuiverEdge) -> EdgeStyle
) {
    // A new Batched is created only when a different edgeStyle instance is passed in.
    val edges = remember(edgeStyle) {
        EdgeRendering.Batched(style = edgeStyle)
    }
    KuiverViewer(state, modifier, config, callbacks, nodeContent, edges)
}

@Composable
private fun KuiverViewer(
    state: KuiverViewerState,
    modifier: Modifier,
    config: KuiverViewerConfig,
    callbacks: KuiverInteractionCallbacks,
    nodeContent: @Composable KuiverNodeScope.(KuiverNode) -> Unit,
    edges: EdgeRendering
) {
    // The registry lasts as long as this composition and is dropped when it leaves.
    val registry = remember { AnchorPositionRegistry() }
    ViewerRenderer(state, modifier, config, callbacks, registry, nodeContent, edges)
}

/**
 * Version of [KuiverViewer] that accepts pre-configured components for more control.
 *
 * This variant allows you to provide:
 * - An [AnchorPositionRegistry] for shared anchor positions
 * - An [EdgeRendering] describing how edges are drawn
 */
@Composable
fun ViewerRenderer(
    state: KuiverViewerState,
    modifier: Modifier = Modifier,
    config: KuiverViewerConfig = KuiverViewerConfig(),
    callbacks: KuiverInteractionCallbacks = KuiverInteractionCallbacks.none,
    anchorRegistry: AnchorPositionRegistry,
    nodeContent: @Composable KuiverNodeScope.(KuiverNode) -> Unit,
    edges: EdgeRendering
) {

    val density = LocalDensity.current
    val interaction = state.interaction
    // The pointerInput blocks below restart only when state changes, so they read config and
    // callbacks through these holders to see the latest values without restarting the gestures.
    val currentConfig = rememberUpdatedState(config)
    val currentCallbacks = rememberUpdatedState(callbacks)

    // Animation state
    val layoutTransition = remember { LayoutTransition() }
    // Remembered per state so NodeLayer gets the same function reference on every recomposition.
    val reportMeasured = remember(state) { state::updateMeasuredDimensions }

    // Keep the state's config in sync
    SideEffect {
        // SideEffect runs only after a composition is committed, so the state never holds a config
        // from a composition that was thrown away.
        state.config = config
    }

    // Handle pending animations
    val request = state.pendingAnimation
    LaunchedEffect(request) {
        // The effect restarts whenever the pending request changes, and it reads the request again
        // so a null one does nothing. Both animations run side by side in the effect's scope, so a
        // newer request cancels both.
        val pendingRequest = state.pendingAnimation ?: return@LaunchedEffect
        launch { animateScale(state, pendingRequest, config) }
        launch { animateOffset(state, pendingRequest, config) }
    }

    // Clean up stale node references
    val nodeIds = state.layoutedKuiver.nodes.keys
    LaunchedEffect(nodeIds) {
        // Node ids are read again inside the effect in case the graph changed after it was
        // launched.
        val currentNodeIds = state.layoutedKuiver.nodes.keys
        // filter builds a separate list first, so clearNode never changes the map while it is
        // being iterated.
        anchorRegistry.anchorPositions.keys.filter { it !in currentNodeIds }.forEach {
            anchorRegistry.clearNode(it)
        }

        (interaction.selectedNodeIds + listOfNotNull(interaction.hoveredNodeId, interaction.draggedNodeId))
            .forEach { if (it !in currentNodeIds) interaction.forget(it) }
    }

    BoxWithConstraints(modifier.fillMaxSize()) {
        // Canvas center in Dp, used to place the graph center in the middle of the viewport.
        val centerX = this.maxWidth / 2
        val centerY = this.maxHeight / 2
        val layoutedKuiver = state.layoutedKuiver

        // Bounds are recomputed only when the node map changes, and they give the graph center
        // that node positions are measured from.
        val bounds = remember(layoutedKuiver.nodes) {
            calculatePositionBounds(layoutedKuiver.nodes.values)
        }
        val graphCenterX = bounds.centerX
        val graphCenterY = bounds.centerY

        // Calculate node positions
        val nodeTargets = remember(layoutedKuiver.nodes) {
            layoutedKuiver.nodePositionsRelativeTo(graphCenterX, graphCenterY)
        }

        // An empty graph counts as ready, so it fades in without waiting for an initial fit.
        val isContentReady = state.hasFittedInitially || layoutedKuiver.nodes.isEmpty()
        // Starts as true when the state has already fitted, so reusing a fitted state does not
        // skip animations again.
        val initialSnapDone = remember { mutableStateOf(state.hasFittedInitially) }

        LaunchedEffect(state.hasFittedInitially) {
            snapInitially(state, initialSnapDone)
        }

        // Skip the initial animation until the initial snap is done, unless animateInitialPlacement is enabled.
        val skipInitialAnimation = !initialSnapDone.value && !config.animateInitialPlacement
        // Manually placed nodes jump straight to their targets with no animation.
        val skipAnimation = skipInitialAnimation || state.isManualLayout(layoutedKuiver)

        // Set up animation targets
        LaunchedEffect(nodeTargets, skipAnimation) {
            animateLayout(layoutTransition, nodeTargets, config, skipAnimation)
        }

        // Content stays fully transparent until it is ready. With no enterAnimationSpec, snap()
        // makes the alpha jump from 0 to 1 at once.
        val enterAnimationSpec: AnimationSpec<Float> = config.enterAnimationSpec ?: snap()

        val contentAlpha by animateFloatAsState(
            targetValue = if (isContentReady) 1f else 0f,
            animationSpec = enterAnimationSpec,
            label = "graph_content_enter_anim"
        )

        // Main canvas
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clipToBounds()
                .graphicsLayer { alpha = contentAlpha }
                .onSizeChanged { size ->
                    state.canvasWidth = with(density) { size.width.toDp() }
                    // Pixel size is stored in Dp so it matches the Dp-based offset and centers.
                    state.canvasHeight = with(density) { size.height.toDp() }
                }
                .pointerInput(state, ViewerGestureHandler(state, interaction, currentConfig, currentCallbacks))
                .pointerInput(state, ViewerPointerInputHandler(state, currentConfig)),
        ) {
            CompositionLocalProvider(LocalAnchorRegistry provides anchorRegistry) {
                // Transform layer
                Box(
                    modifier = Modifier.fillMaxSize().graphicsLayer {
                        // Reading scale and offset inside the graphicsLayer block means pan and
                        // zoom update the layer without recomposing its children.
                        scaleX = state.scale
                        scaleY = state.scale
                        // The offset is kept in Dp and turned into pixels here with the layer's
                        // density.
                        translationX = state.offset.x.toPx()
                        translationY = state.offset.y.toPx()
                    },
                ) {
                    // Edges are drawn before nodes so that nodes paint on top of them.
                    when (edges) {
                        is EdgeRendering.Batched ->
                            EdgeLayer(
                                layoutedKuiver,
                                centerX, centerY, nodeTargets,
                                layoutTransition, interaction, anchorRegistry, skipAnimation,
                                edges.style
                            )

                        is EdgeRendering.PerEdge ->
                            layoutedKuiver.edges.forEach { edge ->
                                val from = layoutedKuiver.nodes[edge.fromId]
                                val to = layoutedKuiver.nodes[edge.toId]

                                // An edge whose endpoint is not in the layouted node map is not
                                // rendered.
                                if (from == null || to == null) {
                                    return@forEach
                                }

                                // The key follows the endpoints and anchors, so each edge keeps
                                // its own composition state when the edge list is reordered.
                                key(edge.fromId, edge.toId, edge.fromAnchor, edge.toAnchor) {
                                    RenderEdge(
                                        edge = edge,
                                        fromNode = from,
                                        toNode = to,
                                        centerX = centerX,
                                        centerY = centerY,
                                        targets = nodeTargets,
                                        transition = layoutTransition,
                                        interaction = interaction,
                                        anchorRegistry = anchorRegistry,
                                        skipAnimation = skipAnimation,
                                        edgeContent = edges.content
                                    )
                                }
                            }
                    }

                    // The debug overlay sits above the edges and below the nodes.
                    if (config.showDebugBounds) {
                        RenderDebugBounds(
                            kuiver = layoutedKuiver,
                            centerX = centerX,
                            centerY = centerY,
                            graphCenterX = graphCenterX,
                            graphCenterY = graphCenterY
                        )
                    }

                    NodeLayer(
                        layoutedKuiver,
                        state.kuiver,
                        centerX, centerY, nodeTargets,
                        layoutTransition, state, config, callbacks,
                        skipAnimation,
                        onDimensionsMeasured = reportMeasured,
                        nodeContent = nodeContent
                    )
                }
            }
        }
    }
}
