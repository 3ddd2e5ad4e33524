package com.velvonor.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.tutorial.TutorialChapter
import com.velvonor.player.tutorial.TutorialStep

// Content of the tutorial coach card: a header row with progress and collapse/exit buttons,
// then a scrolling area with the step title, optional body and hint, and the action chips.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TutorialCoachCard(
    chapter: TutorialChapter,
    tutorial: TutorialController,
    color: Color,
    collapsedState: MutableState<Boolean>,
    step: TutorialStep,
    missingTrack: Boolean,
    visible: Rect?
) {
    var collapsed by collapsedState

    Column(
        Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // stepIndex is zero-based, so the first step of a five-step chapter reads 1/5.
            Text(
                "${chapter.title} · ${tutorial.stepIndex + 1}/${chapter.steps.size}",
                modifier = Modifier.weight(1f),
                color = color,
                style = MaterialTheme.typography.labelMedium
            )
            // The arrow is rotated 180 degrees while collapsed so the same icon points up to
            // expand; its content description is null in that state, so screen readers get no
            // label there.
            IconButton(onClick = { collapsed = !collapsed }) { Icon(Icons.Default.KeyboardArrowDown, if (collapsed) null else "折叠", Modifier.rotate(if (collapsed) 180f else 0f)) }
            IconButton(onClick = tutorial::exit) { Icon(Icons.Default.Close, "完全退出") }
        }
        // The weighted scroll area takes the space left under the header, so long bodies scroll
        // instead of pushing the buttons off the card.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(step.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            // Collapsing hides only the body and hint; the title and the action chips stay visible
            // so the step can still be navigated.
            if (!collapsed) {
                // When no track is selected, the step's own body is replaced by a prompt to pick a
                // song or skip, since the step cannot be completed without one.
                Text(
                    if (missingTrack) "先选择一首歌曲再继续这一操作。还没有音乐时可跳过本步，稍后在教程中重新练习。" else step.body,
                    style = MaterialTheme.typography.bodyMedium
                )
                // The target is not on screen yet
                if (visible == null && !missingTrack) {
                    // Shown only when there is no visible target rectangle and a track exists, so
                    // it never competes with the missing-track prompt.
                    Text(
                        "可以滚动查找目标，或点击“定位本步”。",
                        color = ResonanceColors.muted,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                if (missingTrack) {
                    // Offered only for the missing-track case, where the normal next path has
                    // nothing to act on.
                    TextButton(onClick = { tutorial.skipMusicStep() }) { Text("跳过本步") }
                }
                TextButton(onClick = tutorial::exit) { Text("退出") }
                // Disabled on the first step because there is no earlier step to return to.
                TextButton(onClick = tutorial::previous, enabled = tutorial.stepIndex > 0) { Text("上一步") }
                FilledTonalButton(onClick = tutorial::next) {
                    Text("下一步")
                }
            }
        }
    }
}
