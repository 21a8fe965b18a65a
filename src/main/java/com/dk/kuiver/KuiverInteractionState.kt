/*
 * Tracks what the user is doing with nodes (selection, hover and one drag at a time) as Compose
 * snapshot state, so composition, layout and drawing that read it update when it changes.
 * Selection changes through selectNode and clearSelection. A drag is one startDrag, any number of
 * dragBy calls and one endDrag, and only the dragged node reports a non-zero offset. forget
 * removes an id from all three, so the state stops naming a node once it has left the graph.
 */
package com.dk.kuiver

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.DpOffset

/** How a click on a node changes the selection. */
enum class SelectionMode { NONE, SINGLE, MULTIPLE }

/** Selection, hover and the node being dragged, with how far it has been dragged in graph dp. */
@Stable
class KuiverInteractionState {
    var selectedNodeIds by mutableStateOf(emptySet<String>())
        private set
    var hoveredNodeId by mutableStateOf<String?>(null)
    var draggedNodeId by mutableStateOf<String?>(null)
        private set
    private var dragOffset by mutableStateOf(DpOffset.Zero)

    /**
     * Every other node gets Zero, so callers can add the result to any node's position without
     * checking which node is dragged.
     */
    fun dragOffsetOf(nodeId: String): DpOffset = if (nodeId == draggedNodeId) dragOffset else DpOffset.Zero

    /** SINGLE makes [nodeId] the only selected node, MULTIPLE toggles it, NONE selects nothing. */
    fun selectNode(nodeId: String, mode: SelectionMode) {
        selectedNodeIds = when (mode) {
            SelectionMode.NONE -> emptySet()
            SelectionMode.SINGLE -> setOf(nodeId)
            // Example: with {a} selected, MULTIPLE on b gives {a, b}, and MULTIPLE on a then gives
            // {b}.
            SelectionMode.MULTIPLE -> if (nodeId in selectedNodeIds) selectedNodeIds - nodeId else selectedNodeIds + nodeId
        }
    }

    fun clearSelection() {
        selectedNodeIds = emptySet()
    }

    fun startDrag(nodeId: String) {
        draggedNodeId = nodeId
        // Resetting the offset keeps distance left over from an earlier drag off the new node.
        dragOffset = DpOffset.Zero
    }

    fun dragBy(delta: DpOffset) {
        // Deltas add up over the whole drag. No node reads the sum while draggedNodeId is null,
        // because no String id equals null, and startDrag resets it anyway.
        dragOffset += delta
    }

    fun endDrag() {
        draggedNodeId = null
        dragOffset = DpOffset.Zero
    }

    /** Drops a node that left the graph from the selection, hover and drag. */
    fun forget(nodeId: String) {
        selectedNodeIds -= nodeId
        if (hoveredNodeId == nodeId) hoveredNodeId = null
        // endDrag also zeroes the offset, so the removed node's drag distance does not reach a
        // later drag.
        if (draggedNodeId == nodeId) endDrag()
    }
}
