package com.dk.kuiver

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import com.dk.kuiver.model.Kuiver
import com.dk.kuiver.model.kuiverSaver
import com.dk.kuiver.model.manualPositionsSaver
import com.dk.kuiver.model.layout.LayoutConfig
import com.dk.kuiver.model.layout.layout
import com.dk.kuiver.renderer.KuiverViewerConfig
import com.dk.kuiver.util.calculatePositionBounds
import com.dk.kuiver.util.times
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Asks the viewer to animate its scale and offset to these values. */
class AnimationRequest(val scale: Float, val offset: DpOffset)

/**
 * The viewer's state: the caller's graph, its laid-out form, the pan and zoom, manually placed nodes
 * and the interaction state. Every value is snapshot state, so the viewer follows each change.
 */
@Stable
class KuiverViewerState(
    initialKuiver: Kuiver,
    initialScale: Float = 1f,
    initialOffset: DpOffset = DpOffset.Zero,
) {
    /** The caller's graph; setting a new one lays it out again. */
    var kuiver by mutableStateOf(initialKuiver)
    var layoutedKuiver by mutableStateOf(initialKuiver)
        internal set
    var scale by mutableFloatStateOf(initialScale)
        internal set
    var offset by mutableStateOf(initialOffset)
        internal set
    var hasFittedInitially by mutableStateOf(false)
        internal set
    /** Where dragged nodes were dropped, in graph dp; they keep these places through relayouts. */
    var manualPositions by mutableStateOf(emptyMap<String, DpOffset>())
        private set
    var measuredDimensions by mutableStateOf(emptyMap<String, DpSize>())
        private set
    var canvasWidth by mutableStateOf(0.dp)
        internal set
    var canvasHeight by mutableStateOf(0.dp)
        internal set
    /** Bumped by [relayout] to lay the same graph out again. */
    var layoutKey by mutableIntStateOf(0)
        private set
    var pendingAnimation by mutableStateOf<AnimationRequest?>(null)
        private set
    var config by mutableStateOf(KuiverViewerConfig())
        internal set
    val interaction = KuiverInteractionState()

    // The laid-out graph that a dropped node produced; it is shown without animation.
    private var manualLayout: Kuiver? = null

    fun restoreManualPositions(positions: Map<String, DpOffset>) {
        manualPositions = positions
    }

    fun updateMeasuredDimensions(nodeId: String, size: DpSize) {
        if (measuredDimensions[nodeId] != size) measuredDimensions = measuredDimensions + (nodeId to size)
    }

    /** Sets scale and offset at once, as a gesture does; an animation still running is dropped. */
    fun updateTransform(scale: Float, offset: DpOffset) {
        pendingAnimation = null
        this.scale = scale
        this.offset = offset
    }

    /** Fits the laid-out graph into the canvas and centres it, at once or through [pendingAnimation]. */
    fun centerGraph(animated: Boolean) {
        val bounds = calculatePositionBounds(layoutedKuiver.nodes.values)
        if (canvasWidth <= 0.dp || canvasHeight <= 0.dp || bounds.width <= 0.dp || bounds.height <= 0.dp) return
        val fit = minOf(canvasWidth / bounds.width, canvasHeight / bounds.height) * FIT_MARGIN
        val target = fit.coerceIn(config.minScale, config.maxScale)
        if (animated) {
            pendingAnimation = AnimationRequest(target, DpOffset.Zero)
        } else {
            updateTransform(target, DpOffset.Zero)
        }
    }

    /** Forgets every manual position and lays the graph out again. */
    fun relayout() {
        manualPositions = emptyMap()
        layoutKey++
    }

    /** Puts the manually placed nodes of [kuiver] back where they were dropped. */
    fun withRelayoutPolicyApplied(kuiver: Kuiver): Kuiver {
        if (manualPositions.isEmpty()) return kuiver
        return kuiver.copy(nodes = kuiver.nodes.mapValues { (id, node) ->
            manualPositions[id]?.let { node.copy(position = it) } ?: node
        })
    }

    fun isManualLayout(kuiver: Kuiver): Boolean = kuiver === manualLayout

    /**
     * Drops the dragged node where it is: its place becomes a manual position, and the offset moves by
     * the shift of the graph's centre so that no other node moves on screen.
     */
    fun endNodeDrag() {
        val id = interaction.draggedNodeId ?: return
        val node = layoutedKuiver.nodes[id]
        if (node != null) {
            manualPositions = manualPositions + (id to node.position + interaction.dragOffsetOf(id))
            val before = calculatePositionBounds(layoutedKuiver.nodes.values)
            val moved = withRelayoutPolicyApplied(layoutedKuiver)
            val after = calculatePositionBounds(moved.nodes.values)
            offset += DpOffset(after.centerX - before.centerX, after.centerY - before.centerY) * scale
            manualLayout = moved
            layoutedKuiver = moved
        }
        interaction.endDrag()
    }
}

// Share of the canvas that a fitted graph fills.
private const val FIT_MARGIN = 0.9f

@Composable
fun rememberKuiverViewerState(
    initialKuiver: Kuiver,
    layoutConfig: LayoutConfig? = LayoutConfig.Hierarchical(),
): KuiverViewerState {
    val state = remember { KuiverViewerState(initialKuiver) }
    setupLayout(state, layoutConfig)
    return state
}

@Composable
fun rememberSaveableKuiverViewerState(
    initialKuiver: Kuiver,
    layoutConfig: LayoutConfig? = LayoutConfig.Hierarchical(),
): KuiverViewerState {
    val savedKuiver = rememberSaveable(stateSaver = kuiverSaver()) { mutableStateOf(initialKuiver) }
    val savedScale = rememberSaveable { mutableFloatStateOf(1f) }
    val savedOffsetX = rememberSaveable { mutableFloatStateOf(0f) }
    val savedOffsetY = rememberSaveable { mutableFloatStateOf(0f) }
    val savedHasFitted = rememberSaveable { mutableStateOf(false) }
    val savedManualPositions = rememberSaveable(stateSaver = manualPositionsSaver()) {
        mutableStateOf(emptyMap<String, DpOffset>())
    }

    // Saved values seed the state only once. Later changes flow back to the saveable holders
    // through the collectors below.
    val state = remember {
        KuiverViewerState(
            initialKuiver = savedKuiver.value,
            initialScale = savedScale.floatValue,
            initialOffset = DpOffset(savedOffsetX.floatValue.dp, savedOffsetY.floatValue.dp),
        ).apply {
            hasFittedInitially = savedHasFitted.value
            restoreManualPositions(savedManualPositions.value)
        }
    }

    LaunchedEffect(state) {
        launch {
            snapshotFlow { state.kuiver }
                .collect { savedKuiver.value = it }
        }
        launch {
            snapshotFlow { state.scale }
                .collect { savedScale.floatValue = it }
        }
        launch {
            snapshotFlow { state.hasFittedInitially }
                .collect { savedHasFitted.value = it }
        }
        launch {
            snapshotFlow { state.manualPositions }
                .collect { savedManualPositions.value = it }
        }
        launch {
            snapshotFlow { state.offset }
                .collect {
                    // The offset is kept as two raw dp floats and rebuilt into a DpOffset on
                    // restore.
                    savedOffsetX.floatValue = it.x.value
                    savedOffsetY.floatValue = it.y.value
                }
        }
    }

    setupLayout(state, layoutConfig)
    return state
}

@Composable
private fun setupLayout(state: KuiverViewerState, layoutConfig: LayoutConfig?) {
    // These are read during composition so that a change to any of them restarts the effect and
    // cancels an in-flight layout.
    val kuiver = state.kuiver
    val measuredDimensions = state.measuredDimensions
    val canvasWidth = state.canvasWidth
    val canvasHeight = state.canvasHeight
    val layoutKey = state.layoutKey
    LaunchedEffect(
        kuiver, measuredDimensions, layoutConfig,
        canvasWidth, canvasHeight, layoutKey,
    ) {
        // Merge measured node dimensions into the graph before laying it out
        val stateKuiver = if (measuredDimensions.isEmpty()) kuiver else kuiver.withMeasuredDimensions(measuredDimensions)

        // Until the canvas has a size, the graph is published without layout, and applyInitialFit
        // returns early. Without a layout config it is published as the caller placed it.
        val layouted = if (canvasWidth > 0.dp && canvasHeight > 0.dp) {
            val configWithCanvas = when (layoutConfig) {
                is LayoutConfig.Hierarchical -> layoutConfig.copy(
                    canvasWidth = canvasWidth,
                    canvasHeight = canvasHeight,
                )
                is LayoutConfig.ForceDirected -> layoutConfig.copy(
                    canvasWidth = canvasWidth,
                    canvasHeight = canvasHeight,
                )
                is LayoutConfig.Custom -> layoutConfig.copy(
                    canvasWidth = canvasWidth,
                    canvasHeight = canvasHeight,
                )
                null -> null
            }
            if (configWithCanvas == null) stateKuiver else withContext(Dispatchers.Default) {
                val ctx = coroutineContext
                // The callback checks this coroutine's job, so a layout still running when the
                // effect restarts or leaves composition stops early instead of finishing on
                // Dispatchers.Default.
                stateKuiver.layout(configWithCanvas) { ctx.ensureActive() }
            }
        } else {
            stateKuiver
        }
        // Apply the relayout policy before publishing the new layout
        state.layoutedKuiver = state.withRelayoutPolicyApplied(layouted)
        state.applyInitialFit(canvasWidth, canvasHeight)
    }
}

// Centers the graph once, as soon as the canvas has a size and some node has been measured
internal fun KuiverViewerState.applyInitialFit(canvasWidth: Dp, canvasHeight: Dp) {
    // Runs at most once per state. The flag is also saved, so a restored state keeps its restored
    // scale and offset instead of being re-centered.
    if (canvasWidth <= 0.dp || canvasHeight <= 0.dp || hasFittedInitially) return

    val layout = layoutedKuiver
    // An empty graph, or one with no measured node, leaves the flag unset so a later layout can
    // still fit.
    val hasMeasuredLayout = layout.nodes.isNotEmpty() && layout.nodes.values.any { it.dimensions != null }
    if (!hasMeasuredLayout) return

    if (config.fitToContent) {
        centerGraph(false)
    }

    // Set even when fitToContent is off, so later measurements never trigger a fit.
    hasFittedInitially = true
}
