package com.dk.kuiver.renderer

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.animate
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.lerp

/**
 * Interpolates per-node positions between two layout targets.
 *
 * [animateTo] runs a single float animation from 0→1 and stores start/end position maps;
 * [positionOf] lerps between them. Nodes present in only one map stay at their target.
 *
 * A new animation captures the *visual* in-flight positions as its new start, so results
 * blend smoothly into the next target mid-animation.
 */
@Stable
class LayoutTransition {
    private var progress by mutableFloatStateOf(1f)
    private var start by mutableStateOf<Map<String, DpOffset>>(emptyMap())
    private var end by mutableStateOf<Map<String, DpOffset>>(emptyMap())

    fun positionOf(nodeId: String, targets: Map<String, DpOffset>, snapToTarget: Boolean = false): DpOffset {
        val target = targets[nodeId] ?: DpOffset.Zero
        if (snapToTarget) return target
        val s = start[nodeId] ?: return target
        val e = end[nodeId] ?: return target
        return if (s == e) e else lerp(s, e, progress)
    }

    suspend fun animateTo(targets: Map<String, DpOffset>, spec: AnimationSpec<Float>, snap: Boolean) {
        // On the first call, or when snapping, positions jump straight to the targets and progress
        // is set to 1.
        if (snap || start.isEmpty()) {
            start = targets
            end = targets
            progress = 1f
            return
        }
        // Capture visual mid-flight positions before overwriting start/end so a follow-up edit
        // re-animates cleanly from wherever the previous animation got to.
        val visualStart = targets.keys.associateWith { id -> positionOf(id, targets) }
        start = visualStart
        end = targets
        progress = 0f
        // This suspends until the animation finishes. If it is cancelled, progress stays partway
        // and positions hold there.
        animate(0f, 1f, animationSpec = spec) { value, _ -> progress = value }
    }
}
