package com.velvonor.player.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.zIndex
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.tutorial.TutorialChapter
import com.velvonor.player.tutorial.TutorialStep

@Composable
fun TutorialCoach(tutorial: TutorialController) {
    // Nothing is drawn when there is no current step or chapter.
    val step = tutorial.currentStep ?: return
    val chapter = tutorial.chapter ?: return
    // Root position of this overlay, updated on every layout pass; it stays zero until the first
    // pass.
    var origin by remember { mutableStateOf(Offset.Zero) }
    val missingTrack = tutorial.missingTrack
    // Keyed on step, so a manual toggle lasts only for the current step and each new step starts
    // again from this default.
    var collapsed by remember(step) {
        mutableStateOf(
            tutorial.tutorialCoachCollapsed || missingTrack ||
                step == TutorialStep.OpenSettings ||
                (chapter == TutorialChapter.Neronic &&
                    step == TutorialStep.PlayCommand &&
                    tutorial.clearActionsPerformed < 2 &&
                    !tutorial.playActionPeeked)
        )
    }
    // Target bounds are in root coordinates; shift them into this overlay's space.
    val highlight = step.highlightStep?.let(tutorial.latestTutorialRects::get)?.translate(-origin)
    val color = ResonanceColors.accent
    val density = LocalDensity.current
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .zIndex(5f)
            .onGloballyPositioned { origin = it.positionInRoot() },
    ) {
        val width = with(density) { maxWidth.toPx() }
        val height = with(density) { maxHeight.toPx() }
        // Clip the target to the overlay's bounds and drop slivers of 1px or less, so a target
        // scrolled off screen draws no outline and counts as no target.
        val visible: Rect? = highlight
            ?.intersect(Rect(0f, 0f, width, height))
            ?.takeIf { it.width > 1f && it.height > 1f }
        Canvas(Modifier.matchParentSize()) {
            if (visible != null) {
                drawRect(
                    color = color,
                    topLeft = visible.topLeft,
                    size = visible.size,
                    style = Stroke(width = 2.dp.toPx()),
                )
            }
        }
        // Keep the card away from the highlighted target: move it to the top when the target sits low.
        val top = visible != null && visible.center.y > height / 2f
        Surface(
            color = ResonanceColors.canvas,
            shape = RoundedCornerShape(20.dp),
            border = BorderStroke(1.dp, color.copy(alpha = 0.5f)),
            shadowElevation = 12.dp,
            modifier = Modifier
                .align(if (top) Alignment.TopCenter else Alignment.BottomCenter)
                .padding(12.dp)
                .widthIn(max = 480.dp)
                .fillMaxWidth()
                .heightIn(max = maxHeight * (if (collapsed) 0.27f else 0.46f))
                .semantics { isTraversalGroup = true },
        ) {
            TutorialCoachCard(
                chapter = chapter,
                tutorial = tutorial,
                color = color,
                collapsed = collapsed,
                onToggleCollapsed = { collapsed = !collapsed },
                step = step,
                missingTrack = missingTrack,
                hasTarget = visible != null,
            )
        }
    }
}
