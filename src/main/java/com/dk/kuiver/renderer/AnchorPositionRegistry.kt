/*
 * Records where anchors sit inside node content, so edges can end at them. An element marked with
 * the anchor modifier measures its centre against the node coordinates that NodeLayer stores in
 * the scope, converts it to dp and registers it. The registry keeps the results in a snapshot
 * state map keyed by node id, so any drawing that reads an offset updates when it moves.
 */
package com.dk.kuiver.renderer

import androidx.compose.runtime.Stable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Density
import com.dk.kuiver.model.AnchorOffset

/** Anchor points by node id and anchor id, each from its node's top-left corner. */
@Stable
class AnchorPositionRegistry {
    /**
     * Each node's inner map is replaced as a whole rather than changed, so every anchor change is
     * a write to the observed state map.
     */
    val anchorPositions = mutableStateMapOf<String, Map<String, AnchorOffset>>()

    fun registerAnchor(nodeId: String, anchorId: String, offset: AnchorOffset) {
        val anchors = anchorPositions[nodeId].orEmpty()
        // Writing only when the offset differs saves a state write, and the redraw it would
        // trigger, on each positioning pass that finds the anchor where it was.
        if (anchors[anchorId] != offset) anchorPositions[nodeId] = anchors + (anchorId to offset)
    }

    fun getAnchorOffset(nodeId: String, anchorId: String): AnchorOffset? = anchorPositions[nodeId]?.get(anchorId)

    fun clearNode(nodeId: String) {
        anchorPositions.remove(nodeId)
    }
}

/** The registry that the anchors inside node content register in. */
val LocalAnchorRegistry = staticCompositionLocalOf<AnchorPositionRegistry> {
    // Reading the local with no provider fails at once with this message.
    error("No AnchorPositionRegistry provided")
}

/** The scope of a node's content. */
class KuiverNodeScope internal constructor(
    val nodeId: String,
    private val registry: AnchorPositionRegistry,
    private val density: Density,
) {
    /**
     * Set from NodeLayer's onPlaced. While it is null or detached, anchors record nothing.
     */
    internal var nodeCoordinates: LayoutCoordinates? = null

    /** Marks this element as the anchor [id]: edges naming it end at its centre. */
    fun Modifier.anchor(id: String): Modifier = onGloballyPositioned { anchor ->
        val node = nodeCoordinates?.takeIf { it.isAttached } ?: return@onGloballyPositioned
        // Maps the anchor's own centre into the node's coordinate space, in pixels.
        val centre = node.localPositionOf(anchor, Offset(anchor.size.width / 2f, anchor.size.height / 2f))
        // The conversion uses the density the scope was created with, giving the same dp units as
        // node positions.
        with(density) { registry.registerAnchor(nodeId, id, AnchorOffset(centre.x.toDp(), centre.y.toDp())) }
    }
}
