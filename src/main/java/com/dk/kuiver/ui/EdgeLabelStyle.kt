/*
 * Draws an edge label as text centred in a rounded, padded box, optionally bordered.
 * EdgeLabelStyle holds every visual setting, and KuiverDefaults supplies the default style that
 * DefaultEdgeLabel falls back to.
 */
package com.dk.kuiver.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorProducer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Default label composable for edges. Renders the label text centered on a
 * rounded background, with a border when the style defines a border color.
 */
@Composable
fun DefaultEdgeLabel(
    label: String,
    modifier: Modifier = Modifier,
    style: EdgeLabelStyle = KuiverDefaults.edgeLabelStyle(),
) {
    // One shape is shared by the background and the border so both follow the same corners.
    val shape = RoundedCornerShape(style.cornerRadius)
    // The modifiers run as background, then the optional border, then padding, so the padding sits
    // inside both the fill and the border.
    Box(
        modifier = modifier
            .background(style.backgroundColor, shape)
            .then(
                if (style.borderColor != null)
                    Modifier.border(style.borderWidth, style.borderColor, shape)
                else Modifier
            )
            .padding(style.padding),
        contentAlignment = Alignment.Center,
    ) {
        // Keyed on style, the producer is rebuilt only when the style compares unequal.
        val producer = remember(style) { ColorProducer { style.textColor } }
        // With the defaults of maxLines 1 and Ellipsis, a long label stays on one line and ends in
        // an ellipsis.
        BasicText(
            text = label,
            style = TextStyle(color = style.textColor, fontSize = style.fontSize),
            overflow = style.overflow,
            maxLines = style.maxLines,
            color = producer,
        )
    }
}

/** Look of an edge label drawn by [DefaultEdgeLabel]; no border when [borderColor] is null. */
data class EdgeLabelStyle(
    val textColor: Color = Color(0xFF202020),
    val fontSize: TextUnit = 12.sp,
    val backgroundColor: Color = Color.White,
    val borderColor: Color? = Color(0xFF9E9E9E),
    val borderWidth: Dp = 1.dp,
    val cornerRadius: Dp = 4.dp,
    val padding: PaddingValues = PaddingValues(horizontal = 6.dp, vertical = 2.dp),
    val overflow: TextOverflow = TextOverflow.Ellipsis,
    val maxLines: Int = 1,
)

object KuiverDefaults {
    /**
     * Each call builds a fresh instance, but as a data class it compares equal to earlier
     * defaults, so remember(style) keeps its value.
     */
    fun edgeLabelStyle(): EdgeLabelStyle = EdgeLabelStyle()
}
