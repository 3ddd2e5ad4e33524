package com.velvonor.player.design

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

/**
 * A frosted panel: a soft cast of [blurRadius], then the glass fill and hairline clipped to [shape].
 * The desktop cannot blur what lies behind a window layer, so the frost is the translucent fill.
 */
@Composable
fun Modifier.resonanceGlass(shape: Shape, blurRadius: Dp = 16.dp): Modifier =
    dropShadow(shape, Shadow(radius = blurRadius, color = ResonanceColors.shadow, offset = DpOffset(0.dp, blurRadius * 0.25f)))
        .clip(shape)
        .background(ResonanceColors.glassUltra)
        .border(1.dp, ResonanceColors.glassBorder, shape)

/** Material's alert dialog dressed in the app's glass colours; the parameters are AlertDialog's. */
@Composable
fun FrostedAlertDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    dismissButton: (@Composable () -> Unit)? = null,
    icon: (@Composable () -> Unit)? = null,
    title: (@Composable () -> Unit)? = null,
    text: (@Composable () -> Unit)? = null,
) {
    // One shape serves both the border and the dialog, so the hairline follows the 24 dp corners.
    val shape = RoundedCornerShape(24.dp)
    // The border is added to the caller's modifier, so it is drawn on top of whatever that
    // modifier already draws.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = confirmButton,
        modifier = modifier.border(1.dp, ResonanceColors.glassBorder, shape),
        dismissButton = dismissButton,
        icon = icon,
        title = title,
        text = text,
        shape = shape,
        containerColor = ResonanceColors.canvasElevated,
        iconContentColor = ResonanceColors.primary,
        titleContentColor = ResonanceColors.textPrimary,
        textContentColor = ResonanceColors.muted,
    )
}
