package com.dk.kuiver.renderer

import androidx.compose.runtime.MutableState
import com.dk.kuiver.KuiverViewerState

/**
 * Marks the initial snap as done once [state] has been fitted initially.
 */
internal suspend fun snapInitially(
    state: KuiverViewerState,
    initialSnapDone: MutableState<Boolean>,
) {
    // If not yet fitted, the flag is left unchanged; it is never reset to false.
    if (state.hasFittedInitially) initialSnapDone.value = true
}
