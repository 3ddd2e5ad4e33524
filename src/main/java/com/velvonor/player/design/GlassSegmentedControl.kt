/*
 * Draws a row of equal-width tabs over a rounded translucent track, with one raised card that
 * slides beneath the selected tab. The caller owns the selection: a tap only reports its index
 * through onSelect, and the card and label styling change once the caller passes a new
 * selectedIndex. The card's position comes from the measured width split evenly across the labels,
 * and each Row cell takes an equal weight so that the labels line up with the card.
 */
package com.velvonor.player.design

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

/**
 * tabModifier is called once per tab with that tab's index, so callers can attach per-tab
 * behaviour such as focus handling or test tags.
 */
@Composable
fun GlassSegmentedControl(
    labels: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    tabModifier: @Composable (Int) -> Modifier = { Modifier },
) {
    // An empty list draws nothing, which also keeps the width division below from dividing by
    // zero.
    if (labels.isEmpty()) return

    BoxWithConstraints(
        modifier =
            modifier
                .fillMaxWidth()
                .height(48.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(ResonanceColors.soft.copy(alpha = 0.62f))
                .padding(4.dp)
                .selectableGroup(),
    ) {
        // maxWidth is measured inside the 4.dp padding, so an inner width of 328.dp with 4 labels
        // gives cells of 82.dp.
        val cellWidth = maxWidth / labels.size
        // An out-of-range index is clamped, so 5 with 3 labels puts the card at 2 × cellWidth and
        // -1 puts it at 0. Label highlighting at the Row still compares the raw index.
        val selectedOffset =
            cellWidth * selectedIndex.coerceIn(labels.indices)
        val navigationMode = LocalInputModeManager.current.inputMode
        // The indicator jumps without animation while navigating by keyboard.
        val durationMillis =
            if (navigationMode == InputMode.Keyboard) 0 else motionDuration(180)
        // When selectedOffset changes, the animation moves from its current position toward the
        // new value, and a duration of 0 makes it jump straight there.
        val animatedOffset by animateDpAsState(
            targetValue = selectedOffset,
            animationSpec =
                tween(
                    durationMillis = durationMillis,
                    easing = ResonanceMotionTokens.exitEasing,
                ),
            label = "segmentSelection",
        )
        // The card is placed before the Row so that it is drawn underneath the labels. The offset
        // lambda reads the animated value only during placement.
        Box(
            modifier =
                Modifier
                    .offset { IntOffset(animatedOffset.roundToPx(), 0) }
                    .width(cellWidth)
                    .fillMaxHeight()
                    .shadow(elevation = 2.dp, shape = RoundedCornerShape(12.dp))
                    .background(ResonanceColors.glassUltra, RoundedCornerShape(12.dp))
                    .border(1.dp, ResonanceColors.glassBorder, RoundedCornerShape(12.dp)),
        )
        Row(modifier = Modifier.fillMaxSize()) {
            labels.forEachIndexed { index, label ->
                val selected = index == selectedIndex
                // weight(1f) gives each cell the same share of the width, which matches cellWidth.
                // tabModifier is chained ahead of selectable, so it sits outside the click and
                // selection handling.
                Box(
                    modifier =
                        Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .then(tabModifier(index))
                            .selectable(
                                selected = selected,
                                role = Role.Tab,
                                onClick = { onSelect(index) },
                            ),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = label,
                        style = MaterialTheme.typography.labelLarge,
                        color = if (selected) ResonanceColors.primary else ResonanceColors.muted,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                    )
                }
            }
        }
    }
}
