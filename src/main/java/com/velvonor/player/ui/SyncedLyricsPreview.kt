/*
 * Renders a fixed-height, non-scrollable preview of synced lyrics in which the active line is kept
 * in view by a lazy list whose position is driven from the outside. SyncedLyricsPreview builds the
 * list with a leading intro row, so lyric line i sits at list position i + 1; it hands that
 * shifted index to the list-state and follow helpers. Each PreviewLyricRow animates its colour and
 * scale from whether it is active. It then measures its text with measurePreviewLyric, first in
 * the full styles and then in smaller fallback styles. If neither attempt fits, the row shows a
 * short single-line label instead.
 */
package com.velvonor.player.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvonor.player.design.LocalReducedMotion
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.design.ResonanceMotionTokens
import com.velvonor.player.design.lyricFocus
import com.velvonor.player.design.motionDuration
import com.velvonor.player.model.LyricDisplay
import com.velvonor.player.model.Lyrics

@Composable
fun SyncedLyricsPreview(
    lyrics: Lyrics,
    activeIndex: Int,
    display: LyricDisplay,
    stage: Boolean,
    compact: Boolean,
    modifier: Modifier = Modifier,
    maximumHeight: Dp? = null,
) {
    val listState = rememberLyricListState(
        lyrics.trackId,
        lyrics.lines,
        activeIndex + 1,
    )
    val reducedMotion = LocalReducedMotion.current
    val density = LocalDensity.current
    val scalableHeight = if (stage) 264.dp else 112.dp
    // The viewport grows with the user's font scale, e.g. stage at fontScale 1.5 gives 264 × 1.5 =
    // 396dp before any cap.
    val lyricHeight = scalableHeight * density.fontScale
    // A caller-supplied maximumHeight only ever lowers the height, e.g. 396dp capped by 300dp
    // gives 300dp; with null the scaled height is used as is.
    val viewportHeight = maximumHeight?.let { minOf(lyricHeight, it) } ?: lyricHeight
    FollowLyric(
        listState,
        activeIndex + 1,
        true,
        reducedMotion,
        listOf(display, density.fontScale, stage, compact, lyrics.lines),
    )
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .height(viewportHeight),
    ) {
        // The height actually granted by the parent, which can be less than viewportHeight, drives
        // both the list size and the rows' fitting budget.
        val dynamicHeight = maxHeight
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .height(dynamicHeight)
                .clipToBounds()
                .testTag("hero-lyrics-list"),
            state = listState,
            contentPadding = PaddingValues(vertical = dynamicHeight / 2),
            horizontalAlignment = Alignment.CenterHorizontally,
            userScrollEnabled = false,
        ) {
            item(key = "intro") {
                PreviewLyricRow(
                    text = "前奏 · 等待人声",
                    translation = null,
                    active = activeIndex < 0,
                    stage = stage,
                    compact = compact,
                    index = -1,
                    maximumHeight = dynamicHeight,
                )
            }
            itemsIndexed(
                items = lyrics.lines,
                key = { index, line -> "${line.timestampMs}-$index" },
            ) { index, line ->
                PreviewLyricRow(
                    text = line.text,
                    translation = line.translatedText,
                    active = index == activeIndex,
                    stage = stage,
                    compact = compact,
                    index = index,
                    maximumHeight = dynamicHeight,
                )
            }
        }
    }
}

@Composable
private fun PreviewLyricRow(
    text: String,
    translation: String?,
    active: Boolean,
    stage: Boolean,
    compact: Boolean,
    index: Int,
    maximumHeight: Dp,
) {
    val color by animateColorAsState(
        targetValue = if (active) ResonanceColors.notice else ResonanceColors.muted,
        animationSpec = tween(motionDuration(220)),
        label = "previewLyricColor",
    )
    // Despite the name, this is true for the active row or when the reduced-motion setting is on,
    // so only inactive rows shrink to 94% and only when motion is allowed.
    val reducedMotion = active || LocalReducedMotion.current
    val scale by animateFloatAsState(
        targetValue = if (reducedMotion) 1f else 0.94f,
        animationSpec = tween(
            durationMillis = motionDuration(220),
            easing = ResonanceMotionTokens.exitEasing,
        ),
        label = "previewLyricScale",
    )
    val verticalPadding = if (stage) 12.dp else 6.dp
    // Only the default layout (neither stage nor compact) asks for 50dp; stage and compact rows
    // ask for 88dp.
    val requestedRowHeight = if (!stage && !compact) 50.dp else 88.dp
    // The requested height is capped by the viewport, so a row never demands more than the list
    // can show.
    val rowHeight = minOf(requestedRowHeight, maximumHeight)
    val rowModifier = Modifier
        .fillMaxWidth()
        .heightIn(min = rowHeight)
        .testTag("hero-lyric-$index")
        .semantics { selected = active }
        .graphicsLayer {
            scaleX = scale
            scaleY = scale
        }
        .lyricFocus(active)
    BoxWithConstraints(
        modifier = rowModifier.padding(horizontal = 8.dp, vertical = verticalPadding),
        contentAlignment = Alignment.Center,
    ) {
        val primaryStyle = when {
            stage -> MaterialTheme.typography.headlineLarge.copy(
                fontSize = 36.sp,
                lineHeight = 48.sp,
            )
            compact -> MaterialTheme.typography.titleMedium
            else -> MaterialTheme.typography.titleLarge.copy(fontSize = 22.sp, lineHeight = 30.sp)
        }.copy(fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        val secondaryStyle = if (stage) {
            MaterialTheme.typography.titleMedium
        } else {
            MaterialTheme.typography.bodySmall
        }.copy(textAlign = TextAlign.Center)
        // Smaller sizes used on a second measuring pass when the regular styles do not fit.
        val fallbackPrimaryStyle = primaryStyle.copy(fontSize = 16.sp, lineHeight = 21.sp)
        val fallbackSecondaryStyle = secondaryStyle.copy(fontSize = 12.sp, lineHeight = 16.sp)
        val textMeasurer = rememberTextMeasurer()
        val density = LocalDensity.current
        // Only the width is bounded; the height budget is checked by hand in measurePreviewLyric
        // against contentHeight.
        val textConstraints = Constraints(maxWidth = constraints.maxWidth)
        // The budget is the whole viewport minus both vertical paddings, floored at zero, e.g.
        // 112dp − 2 × 6dp = 100dp, or 200px at density 2.
        val contentHeight = with(density) {
            (maximumHeight - verticalPadding * 2).coerceAtLeast(0.dp).roundToPx()
        }
        val gap = 2.dp

        // Tries the regular styles first and falls back to the smaller styles only when the first
        // call returns null.
        val result = measurePreviewLyric(
            measurer = textMeasurer,
            text = text,
            translation = translation,
            mainStyle = primaryStyle,
            translationStyle = secondaryStyle,
            constraints = textConstraints,
            maxHeight = contentHeight,
            density = density,
            translationGap = gap,
        ) ?: measurePreviewLyric(
            measurer = textMeasurer,
            text = text,
            translation = translation,
            mainStyle = fallbackPrimaryStyle,
            translationStyle = fallbackSecondaryStyle,
            constraints = textConstraints,
            maxHeight = contentHeight,
            density = density,
            translationGap = gap,
        )

        // Neither style set fits, so a single ellipsised fixed label replaces the lyric text.
        if (result == null) {
            Text(
                text = "查看完整歌词",
                color = color,
                style = MaterialTheme.typography.labelMedium,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        } else {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                BasicText(
                    text = text,
                    modifier = Modifier.fillMaxWidth(),
                    style = result.first.layoutInput.style.copy(color = color),
                )
                result.second?.let { measuredTranslation ->
                    val translatedColor = if (active) color else color.copy(alpha = color.alpha * 0.85f)
                    // This top padding matches the gap that measurePreviewLyric added to the
                    // translation height.
                    Box(modifier = Modifier.padding(top = gap)) {
                        BasicText(
                            text = measuredTranslation.layoutInput.text,
                            modifier = Modifier.fillMaxWidth(),
                            style = measuredTranslation.layoutInput.style.copy(color = translatedColor),
                        )
                    }
                }
            }
        }
    }
}

// Returns null when the line (and its translation) does not fit into maxHeight.
private fun measurePreviewLyric(
    measurer: TextMeasurer,
    text: String,
    translation: String?,
    mainStyle: TextStyle,
    translationStyle: TextStyle,
    constraints: Constraints,
    maxHeight: Int,
    density: Density,
    translationGap: Dp,
): Pair<TextLayoutResult, TextLayoutResult?>? {
    val main = measurer.measure(
        text = AnnotatedString(text),
        style = mainStyle,
        constraints = constraints,
    )
    // With no translation, second is null and contributes nothing to the height.
    val second = translation?.let {
        measurer.measure(
            text = AnnotatedString(it),
            style = translationStyle,
            constraints = constraints,
        )
    }
    // The gap is counted only when a translation exists, e.g. 32px of translation text plus 2dp at
    // density 2 (4px) gives 36px.
    val translatedHeight = second?.let { it.size.height + with(density) { translationGap.roundToPx() } } ?: 0
    if (main.hasVisualOverflow || second?.hasVisualOverflow == true) return null
    // Compares the stacked height with the budget, e.g. 60px + 36px = 96px fits within 200px,
    // while 180px + 36px = 216px does not.
    if (main.size.height + translatedHeight > maxHeight) return null
    return main to second
}
