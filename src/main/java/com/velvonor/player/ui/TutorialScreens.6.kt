package com.velvonor.player.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velvonor.player.model.LibraryDestination
import com.velvonor.player.tutorial.TutorialCompletion
import com.velvonor.player.tutorial.TutorialSteps

@Composable
private fun TutorialCoach(
    state: TutorialState,
    tutorial: TutorialController,
    onNavigate: (LibraryDestination) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    // With no current step, neither the overlay nor the card is drawn.
    val step = state.step ?: return
    // Keyed by step.id, so each new step starts expanded, while the collapsed choice survives
    // recreation within the same step.
    var collapsed by rememberSaveable(step.id) { mutableStateOf(false) }
    val playback = state.rememberChecklistSnapshot
    // True only for the play step while no media is selected. It switches both the hint text and
    // the "去选择" button.
    val missingTrack = step.completion == TutorialCompletion.PlayOneTrack && playback.selectedMediaId == null
    val visible: Rect? = state.highlightBounds
    val highlightColor = MaterialTheme.colorScheme.primary
    Box(Modifier.fillMaxSize()) {
        // Dims the screen except for a rounded cut-out around the highlighted target, then outlines it.
        Canvas(Modifier.fillMaxSize()) {
            val mask = Path().apply {
                // EvenOdd makes the inner rounded rect cut a hole in the full-screen rect, so the
                // dim covers everything except the highlighted target.
                fillType = PathFillType.EvenOdd
                addRect(Rect(Offset.Zero, size))
                // With no bounds, the mask is the plain rect, so the whole screen is dimmed and no
                // outline is drawn.
                visible?.let {
                    // The hole is inflated 4dp per side, matching the outline below (topLeft minus
                    // 4dp, size plus 8dp), so the stroke sits on the hole's edge. A 100x40 target
                    // gives a 108x48 hole and outline.
                    addRoundRect(RoundRect(it.inflate(4.dp.toPx()), 12.dp.toPx(), 12.dp.toPx()))
                }
            }
            drawPath(mask, Color.Black.copy(alpha = 0.38f))
            visible?.let {
                drawRoundRect(
                    highlightColor,
                    topLeft = it.topLeft - Offset(4.dp.toPx(), 4.dp.toPx()),
                    size = Size(it.width + 8.dp.toPx(), it.height + 8.dp.toPx()),
                    cornerRadius = CornerRadius(12.dp.toPx()),
                    style = Stroke(2.dp.toPx())
                )
            }
        }
        Surface(
            modifier = modifier
                .fillMaxWidth()
                .semantics { liveRegion = LiveRegionMode.Polite },
            tonalElevation = 3.dp,
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surfaceContainerHigh,
            shadowElevation = 3.dp
        ) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // The current step number is completedSteps.size + 1. For example, 2
                        // completed of 5 total shows "3 / 5".
                        Text("演示教程 · ${state.completedSteps.size + 1} / ${TutorialSteps.all.size}", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Text(step.title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.ExtraBold)
                    }
                    IconButton(onClick = { collapsed = !collapsed }) {
                        Icon(
                            if (collapsed) Icons.Default.ExpandMore else Icons.Default.ExpandLess,
                            if (collapsed) "展开说明" else "收起说明"
                        )
                    }
                    IconButton(onClick = tutorial::exit) { Icon(Icons.Default.Close, "退出演示教程") }
                }
                if (!collapsed) {
                    Text(step.body, style = MaterialTheme.typography.bodySmall)
                    when (step.completion) {
                        null -> LinearProgressIndicator(
                            progress = { (state.completedSteps.size + 1f) / TutorialSteps.all.size.toFloat() },
                            modifier = Modifier.fillMaxWidth()
                        )

                        TutorialCompletion.PlayOneTrack -> Text(
                            if (missingTrack) "选择任意本地音乐，然后点播放后继续。" else "正在实际播放本地音乐；完成后会自动记入。",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )

                        TutorialCompletion.QueueTwoTracks -> Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Text("队列 ${state.rememberChecklistSnapshot.upcomingQueueCount} / 2", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            // Clamped so progress never exceeds 1. With 3 upcoming tracks, the
                            // text reads "3 / 2" but the bar stays full.
                            LinearProgressIndicator(progress = { state.rememberChecklistSnapshot.upcomingQueueCount.coerceAtMost(2) / 2f }, modifier = Modifier.fillMaxWidth())
                        }

                        TutorialCompletion.TryTwoModes -> Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Text("模式 ${state.rememberChecklistSnapshot.playedModeIds.size} / 2", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            // Same clamp as the queue bar: more than two distinct modes still
                            // fills the bar exactly.
                            LinearProgressIndicator(progress = { state.rememberChecklistSnapshot.playedModeIds.size.coerceAtMost(2) / 2f }, modifier = Modifier.fillMaxWidth())
                        }
                    }
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Only steps without a completion condition get a manual "继续" button.
                    // Conditioned steps offer no button that advances them directly.
                    if (step.completion == null) {
                        Button(onClick = { tutorial.advance() }) { Text("继续") }
                    } else if (missingTrack) {
                        Button(onClick = { tutorial.onNavigate(LibraryDestination.Library) }) { Text("去选择") }
                    }
                    // Skipping is available in every state, including while collapsed.
                    TextButton(onClick = { tutorial.advance(permanentSkip = true) }) { Text("永久跳过") }
                    // The text exit is hidden when collapsed. The close icon in the header still
                    // exits.
                    if (!collapsed) {
                        TextButton(onClick = tutorial::exit) { Text("退出") }
                    }
                }
            }
        }
    }
}
