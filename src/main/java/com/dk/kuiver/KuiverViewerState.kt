package com.dk.kuiver

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.dk.kuiver.model.Kuiver
import com.dk.kuiver.model.kuiverSaver
import com.dk.kuiver.model.manualPositionsSaver
import com.dk.kuiver.model.layout.LayoutConfig
import com.dk.kuiver.model.layout.layout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
        mutableStateOf(emptyMap<String, androidx.compose.ui.unit.DpOffset>())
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
        // returns early.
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
                null -> throw NoWhenBranchMatchedException()
            }
            withContext(Dispatchers.Default) {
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
