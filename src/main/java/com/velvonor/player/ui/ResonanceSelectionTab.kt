/*
 * Draws one tab of a selection row. The caller passes in the selected flag and the click callback,
 * and the tab keeps no selection state of its own. One interaction source is shared by the
 * selectable modifier and the focus and hover readers. Focus or pointer hover tints the
 * background, and focus alone also adds a border. Selection changes the label and icon color and
 * the font weight, and in the default non-contained style it draws a short underline.
 */
package com.velvonor.player.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.design.motionDuration

/**
 * Selection is reported to accessibility services with Role.Tab. onClick runs on every activation,
 * even when the tab is already selected.
 */
@Composable
internal fun ResonanceSelectionTab(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    contained: Boolean = false,
) {
    // It is remembered so that focus and hover state survive recomposition. It must be the same
    // instance passed to selectable below, or the two state readers would never change.
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    val hovered by interactionSource.collectIsHoveredAsState()
    // Only focus or hover drive this tint, not selection. It animates toward the soft color and
    // back to transparent.
    val background by animateColorAsState(
        targetValue = if (focused || hovered) ResonanceColors.soft else Color.Transparent,
        animationSpec = tween(motionDuration(160)),
        label = "selectionBackground",
    )
    // Selected contained tabs use textPrimary instead of primary, and they get no underline.
    val foreground = if (selected) {
        if (contained) ResonanceColors.textPrimary else ResonanceColors.primary
    } else {
        ResonanceColors.muted
    }
    val indicator = ResonanceColors.primary
    val shape = RoundedCornerShape(if (contained) 16.dp else 6.dp)
    Row(
        modifier
            .clip(shape)
            .background(background)
            .border(
                1.5.dp,
                if (focused) ResonanceColors.primary else Color.Transparent,
                shape,
            )
            .drawWithContent {
                // The content is drawn first so the underline paints on top of it. The earlier
                // clip still bounds the line.
                drawContent()
                // Underline indicator under the selected, non-contained tab
                if (selected && !contained) {
                    // The width is the tab width minus 32dp, capped at 48dp and never negative. A
                    // 200dp tab gives 48dp, a 60dp tab gives 28dp, and a tab of 32dp or less gives
                    // zero length.
                    val width = minOf((size.width - 32.dp.toPx()).coerceAtLeast(0f), 48.dp.toPx())
                    // This centers the line horizontally. For a 200dp tab that is (200 - 48) / 2 =
                    // 76dp from the left edge.
                    val left = (size.width - width) / 2f
                    // The 2dp round-capped stroke sits 3dp above the bottom edge, inside the
                    // clipped shape.
                    drawLine(
                        indicator,
                        Offset(left, size.height - 3.dp.toPx()),
                        Offset(left + width, size.height - 3.dp.toPx()),
                        2.dp.toPx(),
                        StrokeCap.Round,
                    )
                }
            }
            .selectable(
                selected = selected,
                interactionSource = interactionSource,
                indication = ripple(),
                role = Role.Tab,
                onClick = onClick,
            )
            .heightIn(min = 48.dp)
            .padding(horizontal = if (contained) 8.dp else 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description, so accessibility reads only the label. The spacer
        // exists only when there is an icon.
        if (icon != null) {
            Icon(icon, null, Modifier.size(18.dp), tint = foreground)
            Spacer(Modifier.width(6.dp))
        }
        // Selection shows in the weight as well as the color. The label is limited to one line, so
        // longer text is cut off rather than making the tab taller.
        Text(
            label,
            color = foreground,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
            maxLines = 1,
        )
    }
}
