package com.velvonor.player.ui

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import com.velvonor.player.tutorial.ChapterProgress
import com.velvonor.player.tutorial.TutorialChapter
import com.velvonor.player.tutorial.TutorialTarget

// Only the target of the current tutorial step is registered, brought into view and tagged.
private fun Modifier.tutorialTarget(target: TutorialTarget): Modifier = composed {
    val tutorial = LocalTutorial.current
    val highlighted = tutorial?.step?.target == target
    // Returning the plain modifier for non-highlighted targets means no effect, requester or
    // positioning callback is installed for them, so only one target at a time registers with the
    // controller.
    if (!highlighted) return@composed this
    // A fresh identity per composition, used to tell this registration apart from another node
    // showing the same target.
    val owner = remember { Any() }
    val requester = remember { BringIntoViewRequester() }
    val placed = remember { mutableStateOf<Any?>(null) }
    // Keyed on controller and target, so the registration is disposed and redone when either
    // changes.
    DisposableEffect(tutorial, target) {
        tutorialTargetEffect(tutorial, target, owner, this)
    }
    // Restarts whenever the controller issues a new location request, so repeated requests scroll
    // the target into view again.
    LaunchedEffect(tutorial?.locationRequest, target) {
        tutorialTargetScroll(requester, placed, tutorial, target, owner)
    }
    bringIntoViewRequester(requester)
        .onGloballyPositioned { tutorialTargetPlaced(tutorial, target, owner, placed, it) }
        .testTag("tutorial-target-${target.name}")
}

@Composable
private fun finishChapterButton(tutorial: TutorialController) {
    TextButton(onClick = { tutorial.finishedChapterId = null }) { Text("返回教程目录") }
}

@Composable
private fun chapterStatusText(progress: ChapterProgress) {
    // A chapter counts as learned only when no step was skipped.
    Text(if (progress.skipped.isEmpty()) "这一章学完了" else "这一章已浏览完")
}

@Composable
private fun chapterSummaryText(
    chapter: TutorialChapter,
    progress: ChapterProgress
) {
    Text(
        "${chapter.title}：完成 ${progress.completed.size} 步，跳过 ${progress.skipped.size} 步。" +
            "可以随时从教程目录重新练习。"
    )
}

@Composable
private fun restartChapterButton(tutorial: TutorialController) {
    TextButton(onClick = tutorial::restartChapter) { Text("再学习一遍") }
}
