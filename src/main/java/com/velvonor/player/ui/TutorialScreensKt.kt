package com.velvonor.player.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velvonor.player.tutorial.ChapterProgress
import com.velvonor.player.tutorial.TutorialChapter
import com.velvonor.player.tutorial.TutorialStep
import kotlinx.coroutines.delay

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun TutorialScreen(
    tutorial: TutorialController,
    ready: Boolean,
    onClose: () -> Unit
) {
    val chapters by tutorial.chapters.collectAsState()
    
    
    // System back always closes the screen, even while it is still loading.
    BackHandler { onClose() }
    
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
    ) {
        // Until ready, only a spinner is shown, and progress and chapters are not read for the
        // list.
        if (!ready) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }
        } else {
            Column(
                modifier = Modifier.fillMaxSize()
            ) {

                // Top bar
                TopAppBar(
                    title = { Text("新手引导") },
                    navigationIcon = {
                        IconButton(onClick = { onClose() }) {
                            Icon(Icons.Filled.ArrowBack, contentDescription = "返回")
                        }
                    },
                    actions = {
                        Button(
                            onClick = { tutorial.quick(tutorial.progress.quickCompleted) }
                        ) {
                            Text(
                                text = if (tutorial.progress.quickCompleted) "重新浏览" else "开始浏览"
                            )
                        }
                    }
                )
                
                // Description
                Text(
                    text = "选择适合你的方式，开始探索音乐。教程可离线阅读，随时保存在设置中。",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp)
                )
                
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // The progress lookup runs outside item{}. Each card uses the saved state
                    // captured when the list content was built.
                    chapters.forEach { chapter ->
                        val saved = tutorial.progress.chapters[chapter.id] ?: ChapterProgress()
                        item {
                            // Completed and skipped chapters both count as ended, and get the same
                            // label and button text.
                            val ended = saved.completed || saved.skipped
                            // Expansion is held per card in composition only. It is not saved with
                            // tutorial progress.
                            var expanded by remember { mutableStateOf(false) }
                            
                            Card(
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(8.dp),
                                colors = CardDefaults.cardColors(
                                    containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f)
                                )
                            ) {
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(horizontal = 18.dp, vertical = 18.dp),
                                    verticalAlignment = Alignment.Top
                                ) {
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text(
                                            text = chapter.module,
                                            style = MaterialTheme.typography.labelSmall.copy(
                                                fontWeight = FontWeight.Bold
                                            ),
                                            color = MaterialTheme.colorScheme.primary
                                        )
                                        Text(
                                            text = chapter.title,
                                            style = MaterialTheme.typography.bodyLarge.copy(
                                                fontWeight = FontWeight.Medium
                                            ),
                                            color = MaterialTheme.colorScheme.onSurface
                                        )
                                        Text(
                                            text = if (ended) "已完成 · 可重新练习" else "新手导览 · 2 分钟",
                                            style = MaterialTheme.typography.bodySmall,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant
                                        )
                                    }
                                    IconButton(
                                        onClick = { expanded = !expanded },
                                        modifier = Modifier.padding(horizontal = 8.dp)
                                    ) {
                                        Icon(
                                            imageVector = if (expanded) {
                                                androidx.compose.material.icons.Icons.Default.KeyboardArrowUp
                                            } else {
                                                androidx.compose.material.icons.Icons.Default.KeyboardArrowDown
                                            },
                                            contentDescription = if (expanded) "收起" else "展开"
                                        )
                                    }
                                }
                                
                                AnimatedVisibility(
                                    visible = expanded
                                ) {
                                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                        // Reading only sets the chapter id. It does not start the
                                        // step-by-step walkthrough or change saved progress.
                                        OutlinedButton(onClick = { tutorial.readingChapterId = chapter.id }) {
                                            Text("阅读")
                                        }
                                        Button(
                                            onClick = { tutorial.start(chapter) },
                                            modifier = Modifier.testTag("tutorial-start-${chapter.id}")
                                        ) {
                                            // Priority is ended, then partial progress, then
                                            // fresh. A skipped chapter with saved steps still
                                            // reads as practice again.
                                            Text(if (ended) "重新练习" else if (saved.nextStep > 0) "继续学习" else "跟着操作")
                                        }
                                        // Saved progress can be discarded by starting the chapter over
                                        if (saved.nextStep > 0 && !ended) {
                                            // The true argument asks start to begin again from the
                                            // first step instead of resuming.
                                            TextButton(onClick = { tutorial.start(chapter, true) }) {
                                                Text("从头开始")
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable fun TutorialDialogs(tutorial: TutorialController, ready: Boolean) {
    // The welcome dialog waits for ready, so it never appears over the loading spinner.
    if (ready && tutorial.welcomeVisible) {
        AlertDialog(
            onDismissRequest = tutorial::dismissWelcome,
            confirmButton = {},
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Text("选择适合你的方式，开始探索音乐。教程可离线阅读，随时保存在设置中。")
                    Button(onClick = { tutorial.quick() }, modifier = Modifier.fillMaxWidth()) { Text("快速浏览") }
                    Text("几页图文认识主要功能，按自己的节奏浏览。", style = MaterialTheme.typography.bodySmall)
                    // This option only closes the welcome dialog. Chapters are then started from
                    // the tutorial screen.
                    OutlinedButton(onClick = tutorial::dismissWelcome, modifier = Modifier.fillMaxWidth()) { Text("逐章学习") }
                    Text("在实际界面逐步学习，按章节保存进度。", style = MaterialTheme.typography.bodySmall)
                }
            }
        )
    }
    val chapter = chapters.firstOrNull { it.id == tutorial.activeChapterId }
    // An index past the last step yields a synthetic "done" step, so the dialogs still render a
    // closing page instead of nothing. For example, index 3 of a 3-step chapter shows "完成".
    val step = chapter?.steps?.getOrElse(tutorial.activeStepIndex) {
        TutorialStep(id = "done", title = "完成", body = "恭喜完成这段教程。")
    }
    when {
        tutorial.quickActive && chapter != null && step != null -> QuickTutorialDialog(
            chapter = chapter,
            step = step,
            stepIndex = tutorial.activeStepIndex,
            onSkip = tutorial::skip,
            onPrevious = { tutorial.advance("<") },
            onNext = { tutorial.advance(">") }
        )
        // This branch needs no matching chapter. It falls back to quickTutorialChapter, with 2 as
        // the step total shown in the counter.
        tutorial.contextActive && step != null -> ContextTutorialCard(
            chapter = chapter ?: quickTutorialChapter, step = step,
            stepIndex = tutorial.activeStepIndex,
            totalSteps = chapter?.steps?.size ?: 2,
            shownAt = tutorial.contextShownAt,
            onSkip = tutorial::skip,
            onPrevious = { tutorial.advance("<") },
            onNext = { tutorial.advance(">") }
        )
        // Reached only when neither quick nor context mode is active but a chapter id is set and
        // resolves to a known chapter.
        tutorial.activeChapterId != null && chapter != null -> TutorialImmersive(
            chapter = chapter,
            stepIndex = tutorial.activeStepIndex,
            onClose = tutorial::skip,
            onPrevious = { tutorial.advance("<") },
            onNext = { tutorial.advance(">") }
        )
    }
}

@Composable private fun QuickTutorialDialog(
    chapter: TutorialChapter, step: TutorialStep, stepIndex: Int,
    onSkip: () -> Unit, onPrevious: () -> Unit, onNext: () -> Unit
) {
    // The full-screen error layout is reused as a tutorial page. Its retry slot closes the
    // tutorial and its exit slot advances.
    FullScreenError(
        title = chapter.module,
        message = "新手导览 ${stepIndex + 1}/${chapter.steps.size}：${step.title}",
        onRetry = onSkip,
        retryText = "关闭",
        onExit = onNext,
        exitText = "下一步"
    )
}

@Composable private fun ContextTutorialCard(
    chapter: TutorialChapter, step: TutorialStep, stepIndex: Int, totalSteps: Int,
    shownAt: Long, onSkip: () -> Unit, onPrevious: () -> Unit, onNext: () -> Unit
) {
    // The clock reading is keyed to chapter, shownAt and step. A new step or a fresh show takes a
    // new reading and restarts the effect below. Otherwise now is read only at those points.
    var now by remember(chapter.id, shownAt, stepIndex) { mutableLongStateOf(System.currentTimeMillis()) }
    // The wait is 55 s minus the time already elapsed since shownAt. If more than 55 s have
    // passed, the delay is zero or negative and returns at once. Setting now to Long.MAX_VALUE
    // then forces the visibility check below to hide the card.
    androidx.compose.runtime.LaunchedEffect(chapter.id, shownAt, stepIndex) { delay(55_000 - (System.currentTimeMillis() - shownAt)); now = Long.MAX_VALUE }
    // The card is visible while now − shownAt is under 45 s. now only changes when the keys change
    // or the effect fires, so a card first composed at 10 s stays up until the 55 s mark. A card
    // first composed at 50 s is hidden at once.
    if (now - shownAt < 45_000) Card(
        Modifier.fillMaxWidth().statusBarsPadding().clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { onSkip() }.padding(16.dp),
        shape = RoundedCornerShape(18.dp)
    ) {
        Column(Modifier.padding(14.dp)) {
            Text(step.title, fontWeight = FontWeight.Medium); Text(step.body)
            Row(verticalAlignment = Alignment.CenterVertically) { Text("${stepIndex + 1}/$totalSteps"); Spacer(Modifier.weight(1f)); TextButton(onClick = onPrevious) { Text("上一步") }; TextButton(onClick = onNext) { Text("下一步") } }
        }
    }
}
