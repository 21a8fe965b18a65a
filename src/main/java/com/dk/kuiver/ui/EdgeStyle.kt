package com.dk.kuiver.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Look of an edge in batched drawing: line, shape, an arrow head at the target end and an optional label. */
data class EdgeStyle(
    val color: Color = Color(0xFF607D8B),
    val width: Dp = 2.dp,
    val shape: EdgeShape = EdgeShape.AUTO,
    val arrowHead: Boolean = true,
    val label: String? = null,
    val labelStyle: EdgeLabelStyle = KuiverDefaults.edgeLabelStyle(),
)
