package com.dk.kuiver.renderer

import androidx.compose.ui.unit.DpOffset

/**
 * Re-targets all node positions to the new [nodeTargets] layout and suspends
 * until the transition completes.
 *
 * [skipAnimation] is passed on to [LayoutTransition.animateTo].
 */
internal suspend fun animateLayout(
    layoutTransition: LayoutTransition,
    nodeTargets: Map<String, DpOffset>,
    config: KuiverViewerConfig,
    skipAnimation: Boolean,
) {
    // Only the layout spec from config applies here; the scale and offset specs play no part.
    layoutTransition.animateTo(nodeTargets, config.layoutAnimationSpec, skipAnimation)
}
