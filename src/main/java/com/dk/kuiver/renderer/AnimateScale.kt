package com.dk.kuiver.renderer

import androidx.compose.animation.core.animate
import com.dk.kuiver.AnimationRequest
import com.dk.kuiver.KuiverViewerState

/**
 * Animates [KuiverViewerState.scale] toward the [AnimationRequest.scale] value
 * from [request], using the scale animation spec from [config].
 */
internal suspend fun animateScale(
    state: KuiverViewerState,
    request: AnimationRequest,
    config: KuiverViewerConfig,
) {
    // Starts from the current state.scale, so an interrupted zoom continues from where it stopped.
    // Each frame writes straight back into state.
    animate(
        initialValue = state.scale,
        targetValue = request.scale,
        animationSpec = config.scaleAnimationSpec,
    ) { value, _ -> state.scale = value }
}
