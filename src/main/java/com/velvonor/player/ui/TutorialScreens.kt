package com.velvonor.player.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velvonor.player.design.FrostedAlertDialog
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.platform.ResonanceBackHandler
import com.velvonor.player.tutorial.ChapterProgress
import com.velvonor.player.tutorial.TutorialCatalog
import com.velvonor.player.tutorial.TutorialChapter
import com.velvonor.player.tutorial.TutorialTarget

// Reports this element's on-screen bounds so the guided tutorial can highlight it.
fun Modifier.tutorialTarget(target: TutorialTarget): Modifier = composed {
    // Read in composed so each use site picks up the nearest tutorial; with no provider the bounds
    // are never reported.
    val tutorial = LocalTutorial.current
    onGloballyPositioned { coordinates ->
        tutorial?.reportTarget(target, coordinates.boundsInRoot())
    }
}

@Composable
fun TutorialDialogs(tutorial: TutorialController, ready: Boolean) {
    // Keyed on loaded too, so the welcome offer is retried once saved progress finishes loading,
    // not only when ready flips.
    LaunchedEffect(ready, tutorial.loaded) {
        if (ready) tutorial.offerWelcome()
    }
    if (tutorial.showWelcome) {
        FrostedAlertDialog(
            onDismissRequest = tutorial::dismissWelcome,
            icon = { Text("♪", fontSize = 28.sp) },
            title = { Text("欢迎使用 Resonance") },
            text = {
                Column {
                    Text("要不要花三分钟学习播放、足迹、排序、提取和修音？教程可以跳过，也会独立保存进度。")
                    Spacer(Modifier.height(12.dp))
                    androidx.compose.foundation.layout.Row(
                        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(20.dp),
                        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
                    ) {
                        androidx.compose.material3.TextButton(onClick = tutorial::dismissWelcome) { Text("跳过") }
                        FrostedDialogButton("快速使用") { tutorial.startQuick() }
                    }
                }
            },
            confirmButton = {
                FrostedDialogButton("学习教程") {
                    tutorial.startGuided(TutorialCatalog.GettingStarted.id)
                }
            }
        )
    }

    // The summary dialog shows only while finishedChapterId names a known chapter; clearing it to
    // null hides the dialog.
    val finished = TutorialCatalog.chapter(tutorial.finishedChapterId)
    if (finished != null) {
        // A chapter with no saved entry shows default progress instead of hiding the summary.
        val progress = tutorial.progress.chapters[finished.id] ?: ChapterProgress()
        FrostedAlertDialog(
            onDismissRequest = { tutorial.finishedChapterId = null },
            title = { Text("本章熟练度 ${progress.bestProficiency}%") },
            text = {
                Text("「${finished.shortTitle}」学完了，已完成 ${progress.completedSteps.size}/${finished.steps.size} 步。")
            },
            confirmButton = {
                tutorial.nextGuideStep()?.let {
                    FrostedDialogButton("继续下一章") {
                        // Clear the finished chapter before continuing so this dialog closes and
                        // does not reappear over the next chapter.
                        tutorial.finishedChapterId = null
                        tutorial.continueGuide()
                    }
                }
            }
        )
    }
}

@Composable
fun TutorialScreen(compact: Boolean, onBack: () -> Unit) {
    // Without a tutorial in scope nothing is drawn and no back handler is registered.
    val tutorial = LocalTutorial.current ?: return
    val reading = TutorialCatalog.chapter(tutorial.readingChapterId)
    // The lambda is rebuilt when reading or onBack changes, so the back handler never acts on a
    // stale chapter; quickMode is read at call time from tutorial.
    val backAction = remember(tutorial, reading, onBack) {
        {
            // Order matters: quick mode goes back to the directory first, then an open article
            // closes, and only from the plain directory does back leave the screen.
            when {
                tutorial.quickMode -> tutorial.directory()
                reading != null -> tutorial.readingChapterId = null
                else -> onBack()
            }
        }
    }
    ResonanceBackHandler(enabled = true, onBack = backAction)

    // Quick mode replaces the whole screen, ahead of any open article.
    if (tutorial.quickMode) {
        QuickTutorial(tutorial, compact)
        return
    }

    if (reading != null) {
        ToolPage(reading.title, { tutorial.readingChapterId = null }, compact, "返回教程目录") {
            TutorialCard(reading.title, reading.summary) {
                reading.lines.forEach { (title, body) ->
                    Text(title, color = Charcoal, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                    // The trailing newline leaves a blank line between article sections.
                    Text("$body\n", color = Charcoal, fontSize = 14.sp)
                }
                FrostedButton("开始练习") { tutorial.startGuided(reading.id) }
            }
        }
        return
    }

    ToolPage("使用教程", onBack, compact, "返回设置") {
        // The chapter to resume is the first guide chapter not marked completed; once all are done
        // it falls back to the last one, so current is never null.
        val current = TutorialCatalog.guide.firstOrNull { tutorial.progress.chapters[it.id]?.completed != true }
            ?: TutorialCatalog.guide.last()
        Section("引导录") {
            TutorialCard(
                tutorial.progress.startedAtMillis?.let { current.title } ?: "新手完整教程",
                "八章共 ${TutorialCatalog.totalSteps} 步。可随时离开，进度不会改变已有黑名单、收藏或歌单。"
            ) {
                androidx.compose.foundation.layout.Row(horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(10.dp)) {
                    FrostedButton(if (tutorial.progress.startedAtMillis == null) "开始" else "继续学习") {
                        tutorial.startGuided(current.id)
                    }
                    if (tutorial.progress.startedAtMillis != null) {
                        FrostedTextAction("重新开始") { tutorial.resetProgress(andOpen = true) }
                    }
                }
            }
            TutorialCatalog.guide.forEach { chapter ->
                val progress = tutorial.progress.chapters[chapter.id] ?: ChapterProgress()
                TutorialCard(chapter.title, chapter.summary) {
                    val completed = progress.completed
                    Text("熟练度 ${progress.bestProficiency}% · 已完成 ${progress.completedSteps.size}/${chapter.steps.size}",
                        color = Charcoal.copy(alpha = 0.68f), fontSize = 13.sp)
                    Text(
                        when {
                            // Reward state only matters once the chapter is completed; an empty
                            // step set means not started.
                            completed && progress.rewardClaimed -> "已学完，奖励已领取"
                            completed -> "已学完，奖励待领取"
                            progress.completedSteps.isEmpty() -> "尚未开始"
                            else -> "下一步：${chapter.steps.getOrNull(progress.completedSteps.size)?.title ?: "进入下一章"}"
                        },
                        color = ColorGreenDark,
                        fontWeight = FontWeight.Bold,
                        fontSize = 13.sp
                    )
                    Spacer(Modifier.height(10.dp))
                    FrostedButton(if (completed) "复习" else "学习") { tutorial.startGuided(chapter.id) }
                }
            }
        }
        Section("文章") {
            TutorialCatalog.toolArticles.forEach { chapter ->
                TutorialCard(chapter.title, chapter.summary) {
                    val completed = tutorial.progress.chapters[chapter.id]?.completed == true
                    FrostedButton(if (completed) "重读 · ${TutorialCatalog.reward(chapter)} 分钟" else "阅读并领取 ${TutorialCatalog.reward(chapter)} 分钟") {
                        tutorial.openArticle(chapter.id)
                    }
                }
            }
        }
    }
}

@Composable
private fun TutorialCard(
    title: String,
    description: String,
    actions: @Composable () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
        shape = RoundedCornerShape(18.dp),
        color = ResonanceColors.glassLight,
        border = BorderStroke(1.dp, ResonanceColors.divider)
    ) {
        Column(Modifier.padding(14.dp)) {
            Text(title, color = Charcoal, fontWeight = FontWeight.Bold)
            // Blank descriptions are skipped so the card has no empty gap.
            if (description.isNotBlank()) Text(description, color = Charcoal.copy(alpha = 0.64f), fontSize = 12.sp)
            Spacer(Modifier.height(8.dp))
            actions()
        }
    }
}
