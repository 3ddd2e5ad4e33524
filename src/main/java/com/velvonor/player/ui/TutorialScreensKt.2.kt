package com.velvonor.player.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.model.LibraryDestination
import com.velvonor.player.tutorial.TutorialCatalog

// Page of the quick tutorial: counter, progress bar, animated slide and the paging / finish buttons.
@Composable
private fun ColumnScope.QuickTutorialPage(page: Int, reduced: Boolean, tutorial: TutorialController) {
    val slides = TutorialCatalog.quick
    Text("${page + 1} / ${slides.size}", color = ResonanceColors.primary, style = MaterialTheme.typography.labelLarge)
    // The bar counts the current slide as done: on page 2 of 5 the progress is 3 / 5 = 0.6, and
    // the last page shows it full.
    LinearProgressIndicator(
        progress = { (page + 1f) / slides.size },
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp, bottom = 18.dp)
    )
    // The content lambda takes the index it is handed rather than page, so the slide fading out
    // keeps its own text during the transition.
    AnimatedContent(
        targetState = page,
        transitionSpec = {
            // Reduced motion turns the cross-fade into an instant switch.
            fadeIn(animationSpec = tween(if (reduced) 0 else 160)) togetherWith
                fadeOut(animationSpec = tween(if (reduced) 0 else 100))
        },
        label = "quickTutorial"
    ) { index ->
        val slide = TutorialCatalog.quick[index]
        Text(slide.eyebrow.uppercase(), color = ResonanceColors.secondary, style = MaterialTheme.typography.labelLarge)
        Text(slide.title, modifier = Modifier.padding(top = 4.dp, bottom = 8.dp), style = MaterialTheme.typography.titleLarge)
        Text(slide.body, color = ResonanceColors.muted, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(12.dp))
        ListPanel {
            // Bullets are numbered from 1 in the order the slide lists them.
            slide.bullets.forEachIndexed { i, bullet ->
                Text(
                    "${i + 1}. $bullet",
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 5.dp),
                    color = ResonanceColors.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        Card {
            Text(
                if (slide.kind == TutorialSlideKind.DeepLink) "控件锚点" else "示意",
                color = ResonanceColors.primary,
                style = MaterialTheme.typography.labelLarge
            )
            // Depth-layer slides show two illustrations side by side; every other kind shows a
            // single line.
            if (slide.kind == TutorialSlideKind.DepthLayer) {
                ResponsiveTwoPaneLayout(
                    first = { illustrationLine("上层纵览") },
                    second = { illustrationLine("下层寻址") }
                )
            } else {
                illustrationLine("每条讲解都对应一个真实的控件或手势")
            }
        }
    }
    Spacer(Modifier.height(20.dp))
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // No "previous" on the first page, so quickPage is never asked for a negative index.
        if (page > 0) {
            OutlinedButton(onClick = { tutorial.quickPage(page - 1) }) { Text("上一步") }
        }
        // Below the last slide "next" moves one page on; on the last slide it is replaced by the
        // finish actions, so page never passes slides.lastIndex from here.
        if (page < slides.lastIndex) {
            Button(onClick = { tutorial.quickPage(page + 1) }) { Text("下一步") }
        } else {
            Button(onClick = tutorial::finishQuick) { Text("完成新手教程") }
            // finishQuick runs before leaving, so opening the directory or the import screen also
            // counts the quick tutorial as finished.
            OutlinedButton(onClick = { tutorial.finishQuick(); tutorial.directory() }) { Text("查看完整目录") }
            TextButton(onClick = { tutorial.finishQuick(); tutorial.onNavigate(LibraryDestination.Import) }) { Text("导入第一首音频") }
        }
        // Shown on every page, this exit only dismisses the welcome and does not call finishQuick,
        // so the tutorial is left unfinished.
        TextButton(onClick = {
            tutorial.dismissWelcome()
            tutorial.onNavigate(LibraryDestination.Library)
        }) { Text("进入媒体库") }
    }
    Text("随时在「设置 → 使用教程」中继续。", modifier = Modifier.padding(top = 12.dp), color = ResonanceColors.muted, style = MaterialTheme.typography.bodySmall)
}

@Composable
private fun illustrationLine(line: String) {
    Text(line, modifier = Modifier.padding(8.dp), style = MaterialTheme.typography.bodyMedium)
}
