package com.dk.kuiver.renderer

import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.animate
import androidx.compose.ui.unit.DpOffset
import com.dk.kuiver.AnimationRequest
import com.dk.kuiver.KuiverViewerState

/**
 * Animates [KuiverViewerState.offset] toward the [AnimationRequest.offset] value
 * from [request], using the offset animation spec from [config].
 */
internal suspend fun animateOffset(
    state: KuiverViewerState,
    request: AnimationRequest,
    config: KuiverViewerConfig,
) {
    // The generic animate overload works on Float only, so DpOffset needs its VectorConverter. x
    // and y then move together under one spec, starting from the current offset.
    animate(
        typeConverter = DpOffset.VectorConverter,
        initialValue = state.offset,
        targetValue = request.offset,
        animationSpec = config.offsetAnimationSpec,
    ) { value, _ -> state.offset = value }
}
