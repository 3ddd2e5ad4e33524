package com.velvonor.player.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.velvonor.player.design.LocalReducedMotion
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.platform.ResonanceBackHandler
import com.velvonor.player.tutorial.QuickLesson
import com.velvonor.player.tutorial.TutorialTarget

@Composable
/*
 * Quick tutorial page for the lesson stored in the controller's progress.
 * Going back returns to the tutorial directory.
 */
private fun QuickTutorial(tutorial: TutorialController, compact: Boolean) {
    val page = tutorial.progress.quickPage
    val reduced = LocalReducedMotion.current
    ToolPage(
        title = "快速了解",
        onBack = tutorial::directory,
        compact = compact,
        backContentDescription = "返回教程目录"
    ) {
        // The page index must be within QUICK_LESSONS; an index outside it throws.
        val lesson = QUICK_LESSONS[page]
        TutorialIllustration(page, lesson)
        QuickTutorialCardBody(
            index = page,
            lesson = lesson,
            reducedMotion = reduced,
            tutorial = tutorial
        )
    }
}

@Composable
internal fun TutorialIllustration(page: Int, lesson: QuickLesson) {
    // Pages past 2 all share the queue icon.
    val icon = when (page) {
        0 -> Icons.Default.LibraryMusic
        1 -> Icons.Default.Headphones
        2 -> Icons.Default.AutoAwesome
        else -> Icons.AutoMirrored.Filled.QueueMusic
    }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        color = ResonanceColors.primarySoft
    ) {
        Icon(
            imageVector = icon,
            contentDescription = lesson.title,
            modifier = Modifier.padding(24.dp).size(48.dp)
        )
    }
}

@Composable
/**
 * Tutorial overlay for the current step, drawn over the current page.
 * Back pauses the tutorial.
 */
fun TutorialCoach(tutorial: TutorialController) {
    // With no active step or chapter, nothing is drawn and no back handler is registered.
    val step = tutorial.step ?: return
    val chapter = tutorial.chapter ?: return
    // Starts at zero, so the highlight is drawn unshifted until the first positioning pass reports
    // the overlay's window origin.
    var origin by remember { mutableStateOf(Offset.Zero) }
    // Keyed on the step and chapter ids, so each new step starts with the card expanded.
    var collapsed by remember(step.id, chapter.id) { mutableStateOf(false) }
    val density = LocalDensity.current
    // Anchors are stored in window coordinates; shift them into this overlay's space.
    val highlight = tutorial.anchors[step.target]?.bounds?.translate(-origin)
    val missingTrack = step.needsTrack && !tutorial.hasTrack
    val color = ResonanceColors.primary
    // Always enabled while the overlay is shown, so back pauses the tutorial instead of reaching
    // the page underneath.
    ResonanceBackHandler(true, tutorial::pause)
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
            .onGloballyPositioned { origin = it.positionInWindow() }
            .testTag("tutorial-coach")
    ) {
        if (highlight != null) {
            val strokeWidth = with(density) { 2.dp.toPx() }
            Canvas(Modifier.fillMaxSize()) {
                drawRect(
                    color = color,
                    topLeft = highlight.topLeft,
                    size = highlight.size,
                    style = Stroke(strokeWidth)
                )
            }
        }
        TutorialCoachCard(
            tutorial = tutorial,
            chapter = chapter,
            step = step,
            missingTrack = missingTrack,
            collapsed = collapsed,
            onCollapsedChange = { collapsed = it },
            modifier = Modifier.align(Alignment.BottomCenter)
        )
    }
}

/*
 * Registers the modified element's window bounds as the anchor for [target]
 * and removes that anchor again when the element leaves the composition.
 */
fun Modifier.tutorialTarget(tutorial: TutorialController, target: TutorialTarget): Modifier = composed {
    // A per-composition identity token, compared by reference, so disposal can tell this element's
    // anchor apart from one written by another element for the same target.
    val owner = remember { Any() }
    var placed by remember { mutableStateOf<LayoutCoordinates?>(null) }
    // Keyed on the owner as well, so a new owner restarts the effect and the old owner's disposal
    // runs its ownership check first.
    DisposableEffect(tutorial, target, owner) {
        onDispose {
            // Only remove the anchor if this element still owns it; another element registered for
            // the same target later must keep its entry when this one is disposed.
            if (tutorial.anchors[target]?.owner === owner) {
                tutorial.anchors.remove(target)
            }
        }
    }
    // Runs on every layout pass, so the stored bounds follow scrolling and resizing; each pass
    // overwrites the anchor and takes ownership of it.
    onGloballyPositioned { coordinates ->
        placed = coordinates
        tutorial.anchors[target] = TutorialAnchor(owner, coordinates.boundsInWindow())
    }
}
