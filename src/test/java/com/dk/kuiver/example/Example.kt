/*
 * Opens a desktop demo window with a six-node graph covering a chain, a branch, the two-way pair c
 * and e, a self-loop on d and an edge leaving a's "out" anchor. The graph is laid out
 * hierarchically, and each node is drawn as a rounded box whose fill and text colour follow the
 * current selection.
 */
package com.dk.kuiver.example

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import com.dk.kuiver.model.Kuiver
import com.dk.kuiver.model.KuiverEdge
import com.dk.kuiver.model.KuiverNode
import com.dk.kuiver.model.layout.LayoutConfig
import com.dk.kuiver.rememberKuiverViewerState
import com.dk.kuiver.renderer.KuiverViewer
import com.dk.kuiver.ui.EdgeStyle

/** Opens a window with a small graph: a chain, a branch, a cycle, a self-loop, a label and an anchor. */
fun main() = application {
    Window(onCloseRequest = ::exitApplication, title = "Kuiver") {
        // The a→f edge names fromAnchor "out", which only node a registers in its content.
        val graph = Kuiver(
            nodes = listOf("a", "b", "c", "d", "e", "f").associateWith { KuiverNode(it) },
            edges = listOf(
                KuiverEdge("a", "b"), KuiverEdge("b", "c"), KuiverEdge("a", "d"),
                KuiverEdge("c", "e"), KuiverEdge("e", "c"), KuiverEdge("d", "d"),
                KuiverEdge("a", "f", fromAnchor = "out"),
            ),
        )
        // LayoutConfig.ForceDirected() or LayoutConfig.Custom(...) switch the layout.
        val state = rememberKuiverViewerState(graph, LayoutConfig.Hierarchical())
        KuiverViewer(
            state = state,
            nodeContent = { node ->
                val selected = node.id in state.interaction.selectedNodeIds
                val shape = RoundedCornerShape(6.dp)
                Box(
                    Modifier.size(80.dp, 44.dp)
                        .background(if (selected) Color(0xFF1565C0) else Color(0xFFE3F2FD), shape)
                        .border(1.dp, Color(0xFF1565C0), shape),
                    contentAlignment = Alignment.Center,
                ) {
                    BasicText(node.id, style = TextStyle(color = if (selected) Color.White else Color.Black))
                    if (node.id == "a") {
                        // The anchor modifier comes before background, on a 10dp box at a's
                        // bottom-end corner, giving the a→f edge its start point.
                        Box(Modifier.align(Alignment.BottomEnd).size(10.dp).anchor("out").background(Color(0xFFE65100)))
                    }
                }
            },
            edgeStyle = { edge -> EdgeStyle(label = if (edge.fromId == "b") "next" else null) },
        )
    }
}
