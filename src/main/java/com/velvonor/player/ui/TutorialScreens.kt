/*
 * Builds the tutorial UI around a shared TutorialController: a modifier that records on-screen
 * elements as anchors, the welcome and chapter-finished dialogs, the directory, reading and
 * quick-overview pages, and the coach overlay for the current step. Tagged elements write their
 * window bounds into the map-like tutorial.anchors keyed by TutorialTarget, and TutorialCoach
 * reads the anchor of the current step to cut a highlight out of a dimming mask. Which page or
 * dialog is composed depends on controller state (quickMode, readingChapterId, finishedChapterId,
 * progress, step), and the buttons here only call controller methods or assign those fields. Each
 * anchor carries an owner token, so an element that leaves can tell whether the stored anchor is
 * still the one it wrote.
 */
package com.velvonor.player.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

import com.velvonor.player.design.FrostedAlertDialog
import com.velvonor.player.design.LocalReducedMotion
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.design.ResonanceShapes
import com.velvonor.player.model.LibraryDestination
import com.velvonor.player.platform.ResonanceBackHandler
import com.velvonor.player.platform.LocalBackHandlerActive
import com.velvonor.player.tutorial.ChapterProgress
import com.velvonor.player.tutorial.QuickLesson
import com.velvonor.player.tutorial.TutorialCatalog
import com.velvonor.player.tutorial.TutorialChapter
import com.velvonor.player.tutorial.TutorialStep
import com.velvonor.player.tutorial.TutorialTarget

// Only the target of the current tutorial step is registered, brought into view and tagged.
fun Modifier.tutorialTarget(target: TutorialTarget): Modifier = composed {
    val tutorial = LocalTutorial.current
    // The check runs inside composed, so when the current step changes on a later recomposition,
    // the modifier switches between the unchanged chain and the full registration chain.
    val highlighted = tutorial?.step?.target == target
    if (tutorial == null || !highlighted) return@composed this
    // A fresh identity object per composed instance; it is stored with every anchor this element
    // writes, and cleanup compares it by reference.
    val owner = remember { Any() }
    val requester = remember { BringIntoViewRequester() }
    // Holds the latest layout coordinates so the attach call launched below can work with where
    // the element was last placed.
    val placed = remember { mutableStateOf<LayoutCoordinates?>(null) }
    // Keyed on the controller and the target, so a change of either disposes the old registration
    // and builds a new one with the same owner token.
    DisposableEffect(tutorial, target) {
        TutorialAnchorDisposer(tutorial, target, owner)
    }
    // Keyed on tutorial.locationRequest, so each new location request relaunches the attach call
    // with the requester and the latest coordinates.
    LaunchedEffect(tutorial.locationRequest, target) {
        attachTutorialAnchor(requester, placed, tutorial, target, owner)
    }
    // The requester must be on this element's own chain to act on it; the position callback that
    // follows records where the element ended up.
    bringIntoViewRequester(requester)
        .onGloballyPositioned {
            // Each layout pass overwrites the anchor, so the stored bounds follow scrolling and
            // resizing.
            placed.value = it
            // When another element later registers the same target, it replaces this entry, and
            // only the owner token tells the two apart.
            tutorial.anchors[target] = TutorialAnchor(owner, it.boundsInWindow())
        }
        .testTag("tutorial-target-${target.name}")
}

/*
 * Registers the modified element's window bounds as the anchor for [target]
 * and removes that anchor again when the element leaves the composition.
 */
internal fun Modifier.tutorialTarget(tutorial: TutorialController, target: TutorialTarget): Modifier = composed {
    // Unlike the overload above, this one registers on every layout pass, whatever the current
    // step is.
    val owner = remember { Any() }
    var placed by remember { mutableStateOf<LayoutCoordinates?>(null) }
    DisposableEffect(tutorial, target, owner) {
        onDispose {
            // Identity check: if element A registered a target and element B later overwrote it, A
            // leaving keeps B's anchor, because the stored owner is B's token.
            if (tutorial.anchors[target]?.owner === owner) {
                tutorial.anchors.remove(target)
            }
        }
    }
    // Every placement rewrites the bounds, so the anchor tracks scrolling and resizing while the
    // element is composed.
    onGloballyPositioned { coordinates ->
        placed = coordinates
        tutorial.anchors[target] = TutorialAnchor(owner, coordinates.boundsInWindow())
    }
}

@Composable
fun TutorialDialogs(tutorial: TutorialController, ready: Boolean) {
    // Keyed on both ready and tutorial.loaded, so the welcome offer is retried once loading
    // finishes even if ready was already true; nothing is offered while ready is false.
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
                    // Skip only dismisses the welcome, while the second button calls quick() with
                    // no argument to open the quick overview.
                    androidx.compose.foundation.layout.Row(
                        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(20.dp),
                        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
                    ) {
                        androidx.compose.material3.TextButton(onClick = tutorial::dismissWelcome) { Text("跳过") }
                        FrostedDialogButton("快速使用") { tutorial.quick() }
                    }
                }
            },
            confirmButton = {
                // The guided course opens on the first chapter of the catalog.
                FrostedDialogButton("学习教程") {
                    // first() throws if the catalog has no chapters.
                    tutorial.start(TutorialCatalog.chapters.first())
                }
            }
        )
    }

    // When finishedChapterId is null, or the lookup finds no chapter, no finished dialog is
    // composed.
    val finished = TutorialCatalog.chapter(tutorial.finishedChapterId)
    if (finished != null) {
        // A chapter with no saved entry is treated as having default progress, so the counts below
        // still render.
        val progress = tutorial.progress.chapters[finished.id] ?: ChapterProgress()
        FrostedAlertDialog(
            onDismissRequest = { tutorial.finishedChapterId = null },
            title = { chapterStatusText(progress) },
            text = { chapterSummaryText(finished, progress) },
            confirmButton = {
                // The last chapter has no next one, so only the dismiss actions remain.
                TutorialCatalog.chapters.getOrNull(TutorialCatalog.chapters.indexOf(finished) + 1)?.let { next ->
                    FrostedDialogButton("继续下一章") {
                        // finishedChapterId is cleared before starting, so the dialog closes as
                        // the next chapter begins.
                        tutorial.finishedChapterId = null
                        tutorial.start(next)
                    }
                }
            },
            dismissButton = {
                Row {
                    // Restart and return to the directory sit together in the dismiss slot, while
                    // the confirm slot stays empty on the last chapter.
                    restartChapterButton(tutorial, finished)
                    finishChapterButton(tutorial)
                }
            }
        )
    }
}

@Composable
private fun finishChapterButton(tutorial: TutorialController) {
    // Clearing finishedChapterId hides the dialog and leaves the directory page underneath.
    TextButton(onClick = { tutorial.finishedChapterId = null }) { Text("返回教程目录") }
}

@Composable
private fun chapterStatusText(progress: ChapterProgress) {
    // The title reads as learned when no step was skipped, and as browsed when at least one was.
    Text(if (progress.skipped.isEmpty()) "这一章学完了" else "这一章已浏览完")
}

@Composable
private fun chapterSummaryText(
    chapter: TutorialChapter,
    progress: ChapterProgress
) {
    // Both counts are the sizes of the saved completed and skipped collections for this chapter.
    Text(
        "${chapter.title}：完成 ${progress.completed.size} 步，跳过 ${progress.skipped.size} 步。" +
            "可以随时从教程目录重新练习。"
    )
}

@Composable
private fun restartChapterButton(tutorial: TutorialController, chapter: TutorialChapter) {
    // Passes restart = true to the controller, unlike the continue button, which starts without
    // it.
    TextButton(onClick = { tutorial.start(chapter, restart = true) }) { Text("再学习一遍") }
}

@Composable
private fun FrostedDialogButton(text: String, onClick: () -> Unit) {
    Button(onClick = onClick, shape = ResonanceShapes.Button) { Text(text) }
}

@Composable
fun TutorialScreen(compact: Boolean, onBack: () -> Unit) {
    // Without a controller in the composition nothing is shown.
    val tutorial = LocalTutorial.current ?: return
    val reading = TutorialCatalog.chapter(tutorial.readingChapterId)
    // The lambda is rebuilt only when tutorial, reading or onBack change; quickMode is read when
    // back is pressed, not when the lambda is built.
    val backAction = remember(tutorial, reading, onBack) {
        {
            // Order matters: the quick overview returns to the directory first, then an open
            // chapter closes, and only the directory itself leaves the screen.
            when {
                tutorial.quickMode -> tutorial.directory()
                reading != null -> tutorial.readingChapterId = null
                else -> onBack()
            }
        }
    }
    ResonanceBackHandler(enabled = true, onBack = backAction)

    // Each branch returns, so exactly one of the quick page, the reading page or the directory is
    // composed.
    if (tutorial.quickMode) {
        QuickTutorial(tutorial, compact)
        return
    }

    if (reading != null) {
        // Back on a reading page clears readingChapterId, which brings the directory back on the
        // next recomposition.
        ToolPage(reading.title, { tutorial.readingChapterId = null }, compact, "返回教程目录") {
            readingContent(reading, tutorial)
        }
        return
    }

    ToolPage("使用教程", onBack, compact, "返回设置") {
        quickStartContent(tutorial)
    }
}

// Frame of every tutorial page: a back arrow and the title over one scrolling column.
@Composable
internal fun ToolPage(
    title: String,
    onBack: () -> Unit,
    compact: Boolean,
    backContentDescription: String,
    content: @Composable ColumnScope.() -> Unit
) {
    // Each page registers its own back handler with the same action as its arrow button.
    ResonanceBackHandler(enabled = true, onBack = onBack)
    // Compact layouts use 16dp side padding, the others 28dp.
    Column(Modifier.fillMaxSize().padding(horizontal = if (compact) 16.dp else 28.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, backContentDescription) }
            Text(title, style = MaterialTheme.typography.headlineMedium)
        }
        // weight(1f) gives the scrolling column the height left below the header, so
        // verticalScroll gets bounded constraints.
        Column(
            Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(bottom = 28.dp),
            content = content
        )
    }
}

@Composable
internal fun SectionHeader(text: String) {
    Text(
        text,
        Modifier.padding(top = 18.dp, bottom = 8.dp),
        color = ResonanceColors.textPrimary,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleMedium
    )
}

@Composable
private fun TutorialCard(
    title: String,
    description: String,
    actions: @Composable () -> Unit
) {
    // Shared card frame: full width, rounded glass surface and a divider border, with 12dp below
    // each card.
    Surface(
        modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
        shape = RoundedCornerShape(18.dp),
        color = ResonanceColors.glassLight,
        border = BorderStroke(1.dp, ResonanceColors.divider)
    ) {
        cardContent(title, description, actions)
    }
}

@Composable
private fun ColumnScope.readingContent(reading: TutorialChapter, tutorial: TutorialController) {
    // Reading mode lists every step's title and body in order, numbered from 1, above a button
    // that starts the chapter without restarting it.
    Text(reading.description, color = ResonanceColors.muted)
    Spacer(Modifier.height(12.dp))
    Button(onClick = { tutorial.start(reading) }) { Text("开始这一章") }
    reading.steps.forEachIndexed { index, step ->
        SectionHeader("${index + 1}. ${step.title}")
        Text(step.body, Modifier.padding(bottom = 16.dp), style = MaterialTheme.typography.bodyLarge)
    }
}

@Composable
private fun ColumnScope.quickStartContent(tutorial: TutorialController) {
    Text("快速认识，也可以一步步学会。", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge)
    Text("学习进度保存在本机，退出后可回来继续。", Modifier.padding(top = 6.dp, bottom = 18.dp), color = ResonanceColors.muted)
    // The card text switches once the quick overview has been completed.
    TutorialCard(
        "快速了解",
        if (tutorial.progress.quickCompleted) "已看完 · 随时重新浏览" else "四页图文 · 从音乐导入到更多功能",
        { quickCardActions(tutorial) },
    )
    SectionHeader("跟着操作")
    TutorialCatalog.chapters.forEachIndexed { index, chapter ->
        val saved = tutorial.progress.chapters[chapter.id] ?: ChapterProgress()
        // Example: a 5-step chapter with nextStep 5 is ended; with nextStep 2 it shows step 3 as
        // the place to resume, since nextStep is zero-based.
        val ended = saved.nextStep >= chapter.steps.size
        // Finished chapters report skipped steps; unfinished ones report where to resume.
        val status = when {
            ended && saved.skipped.isEmpty() -> "已完成"
            ended -> "已浏览 · ${saved.skipped.size} 步跳过"
            saved.nextStep > 0 -> "学到第 ${saved.nextStep + 1} 步"
            else -> "${chapter.steps.size} 步"
        }
        TutorialCard("${index + 1}. ${chapter.title}", "${chapter.description} · $status", { chapterCardActions(tutorial, chapter, saved, ended) })
    }
    SectionHeader("常见问题")
    // Each question and answer pair is rendered as a section header followed by its body text.
    listOf(
        "没有扫描到歌曲？" to "先确认音频权限或目录授权，Android 只能读取已授权范围。KGG 请在 Windows 使用匹配的本机酷狗密钥转换。",
        "为什么歌词没有滚动？" to "当前来源可能只有纯文本。可查找本地 LRC/KRC，或按歌词进阶章节主动生成同步歌词。",
        "登录或下载失败？" to "检查网络、登录凭据与任务错误。遇到 B 站官方验证需自行完成，教程不能绕过服务限制。",
        "AI 和语音如何计费？" to "使用自己的服务商账户。聊天按其计费规则，音频识别按时长；应用预算只作本地限制，不等同于实际账单。",
    ).forEach { (title, body) ->
        SectionHeader(title)
        Text(body, Modifier.padding(bottom = 10.dp))
    }
}

@Composable
private fun cardContent(title: String, description: String, actions: @Composable () -> Unit) {
    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        // A blank description is left out, so the card shows only the title and actions.
        if (description.isNotBlank()) Text(description, color = ResonanceColors.muted, style = MaterialTheme.typography.bodyMedium)
        actions()
    }
}

@Composable
private fun quickCardActions(tutorial: TutorialController) {
    // Once the overview was finished, opening it again starts from its first page.
    Button(
        onClick = { tutorial.quick(tutorial.progress.quickCompleted) }
    ) {
        Text(
            text = if (tutorial.progress.quickCompleted) "重新浏览" else "开始浏览"
        )
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun chapterCardActions(tutorial: TutorialController, chapter: TutorialChapter, saved: ChapterProgress, ended: Boolean) {
    // FlowRow wraps the buttons onto a new line when the card is too narrow.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = { tutorial.readingChapterId = chapter.id }) {
            Text("阅读")
        }
        Button(
            onClick = { tutorial.start(chapter) },
            modifier = Modifier.testTag("tutorial-start-${chapter.id}")
        ) {
            // Three labels: ended chapters offer practice again, started ones offer to continue,
            // and untouched ones offer to follow along.
            Text(if (ended) "重新练习" else if (saved.nextStep > 0) "继续学习" else "跟着操作")
        }
        // Saved progress can be discarded by starting the chapter over
        if (saved.nextStep > 0 && !ended) {
            // The second positional argument is the restart flag, so this button discards the
            // saved position.
            TextButton(onClick = { tutorial.start(chapter, true) }) {
                Text("从头开始")
            }
        }
    }
}

/**
 * The page index comes from saved progress, so the overview reopens on the last page viewed.
 */
@Composable
/*
 * Quick tutorial page for the lesson stored in the controller's progress.
 * Going back returns to the tutorial directory.
 */
private fun QuickTutorial(tutorial: TutorialController, compact: Boolean) {
    val page = tutorial.progress.quickPage
    // The reduced-motion setting is read here and passed down to shorten the slide transition.
    val reduced = LocalReducedMotion.current
    ToolPage(
        title = "快速了解",
        onBack = tutorial::directory,
        compact = compact,
        backContentDescription = "返回教程目录"
    ) {
        // The page index must be within TutorialCatalog.quick; an index outside it throws.
        val lesson = TutorialCatalog.quick[page]
        TutorialIllustration(page, lesson)
        QuickTutorialPage(
            page = page,
            reduced = reduced,
            tutorial = tutorial
        )
    }
}

@Composable
internal fun TutorialIllustration(page: Int, lesson: QuickLesson) {
    // Pages 0 to 2 get their own icons; every other index, including any later page, uses the
    // queue icon.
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
        TutorialIllustrationContent(lesson, icon)
    }
}

// Page of the quick tutorial: counter, progress bar, animated slide and the paging / finish buttons.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ColumnScope.QuickTutorialPage(page: Int, reduced: Boolean, tutorial: TutorialController) {
    val slides = TutorialCatalog.quick
    // The counter is one-based; for example, page 1 of 4 slides shows 2 / 4, and the bar below
    // fills to (1 + 1) / 4 = 0.5.
    Text("${page + 1} / ${slides.size}", Modifier.padding(top = 18.dp), color = ResonanceColors.primary, style = MaterialTheme.typography.labelLarge)
    LinearProgressIndicator(
        progress = { (page + 1f) / slides.size },
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp, bottom = 18.dp)
    )
    // The content lambda uses its own index rather than page, so the outgoing slide keeps its old
    // text while it fades out.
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
        Column {
            Text(slide.title, modifier = Modifier.padding(top = 4.dp, bottom = 8.dp), style = MaterialTheme.typography.titleLarge)
            Text(slide.body, color = ResonanceColors.muted, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(12.dp))
            Surface(shape = ResonanceShapes.Panel, color = ResonanceColors.soft) {
                Column(Modifier.fillMaxWidth().padding(vertical = 9.dp)) {
                    slide.bullets.forEachIndexed { i, bullet ->
                        Text(
                            "${i + 1}. $bullet",
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 5.dp),
                            color = ResonanceColors.muted,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        }
    }
    Spacer(Modifier.height(20.dp))
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Back is offered only after the first page.
        if (page > 0) {
            OutlinedButton(onClick = { tutorial.quickPage(page - 1) }) { Text("上一步") }
        }
        // Every page but the last shows Next; the last page replaces it with the finish choices.
        if (page < slides.lastIndex) {
            Button(onClick = { tutorial.quickPage(page + 1) }) { Text("下一步") }
        } else {
            Button(onClick = tutorial::finishQuick) { Text("完成新手教程") }
            // The overview is marked finished before returning to the directory, so the directory
            // card already shows the completed state.
            OutlinedButton(onClick = { tutorial.finishQuick(); tutorial.directory() }) { Text("查看完整目录") }
            // Marks the overview finished and navigates straight to the import destination.
            TextButton(onClick = { tutorial.finishQuick(); tutorial.onNavigate(LibraryDestination.Import) }) { Text("导入第一首音频") }
        }
        // Available on every page: it dismisses the welcome and jumps to the library without
        // marking the overview finished.
        TextButton(onClick = {
            tutorial.dismissWelcome()
            tutorial.onNavigate(LibraryDestination.Library)
        }) { Text("进入媒体库") }
    }
    Text("随时在「设置 → 使用教程」中继续。", modifier = Modifier.padding(top = 12.dp), color = ResonanceColors.muted, style = MaterialTheme.typography.bodySmall)
}

@Composable
private fun illustrationLine(line: String) {
    // Each extra illustration line gets 8dp padding inside its own rounded surface.
    Text(line, modifier = Modifier.padding(8.dp), style = MaterialTheme.typography.bodyMedium)
}

@Composable
private fun TutorialIllustrationContent(lesson: QuickLesson, icon: ImageVector) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(30.dp), tint = ResonanceColors.primary)
            // The first illustration line is the heading, so an empty illustration list throws
            // here.
            Text(lesson.illustration.first(), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.weight(1f))
            Text("界面示意", style = MaterialTheme.typography.labelSmall, color = ResonanceColors.muted)
        }
        // Every line after the heading is drawn as a separate translucent row under it.
        lesson.illustration.drop(1).forEach { line ->
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                color = ResonanceColors.canvas.copy(alpha = 0.8f),
            ) {
                illustrationLine(line)
            }
        }
    }
}

// Stores the element's position in the window whenever its layout is placed.
private fun Modifier.trackOrigin(origin: MutableState<Offset>) =
    onGloballyPositioned { coordinates -> origin.value = coordinates.positionInWindow() }

@Composable
private fun RowScope.Illustrated(text: String) {
    // Takes an equal share of the row width and cuts off after two lines with an ellipsis.
    Text(
        text,
        modifier = Modifier
            .weight(1f)
            .padding(11.dp),
        style = MaterialTheme.typography.bodySmall,
        color = ResonanceColors.textPrimary,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
private fun SoundWave() {
    Row(
        modifier = Modifier.height(34.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Fixed bar heights in dp; the 34dp row is tall enough for the tallest bar of 30dp.
        listOf(12, 22, 16, 30, 18, 26, 13, 24, 17).forEach { value ->
            Box(
                Modifier
                    .width(4.dp)
                    .height(value.dp)
                    .background(ResonanceColors.primary.copy(alpha = 0.76f), RoundedCornerShape(99.dp)),
            )
        }
    }
}

@Composable
/**
 * Tutorial overlay for the current step, drawn over the current page.
 * Back pauses the tutorial.
 */
fun TutorialCoach(tutorial: TutorialController) {
    // No overlay is drawn while there is no current step or chapter.
    val step = tutorial.step ?: return
    val chapter = tutorial.chapter ?: return
    val origin = remember { mutableStateOf(Offset.Zero) }
    // The collapsed state is reset to expanded whenever the step or chapter changes, since both
    // are remember keys.
    var collapsed by remember(step.id, chapter.id) { mutableStateOf(false) }
    val density = LocalDensity.current
    // Anchors are stored in window coordinates; shift them into this overlay's space.
    val highlight = tutorial.anchors[step.target]?.bounds?.translate(-origin.value)
    // Steps that need a track, shown while none is available, replace their body with a prompt and
    // offer a skip.
    val missingTrack = step.needsTrack && !tutorial.hasTrack
    val color = ResonanceColors.primary
    // The back handler is registered inside a provider that marks back handling as active, and
    // back only pauses the tutorial.
    CompositionLocalProvider(LocalBackHandlerActive provides true) { ResonanceBackHandler(true, tutorial::pause) }
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .zIndex(5f)
            .imePadding()
            .trackOrigin(origin)
            .testTag("tutorial-coach")
    ) {
        // Converted to pixels so they can be compared with the pixel anchor bounds.
        val width = with(density) { maxWidth.toPx() }
        val height = with(density) { maxHeight.toPx() }
        // Clipping to the overlay and dropping rects of 1px or less in either dimension means a
        // target scrolled fully off-screen counts as no target, because a non-overlapping
        // intersection has no positive size.
        val visible: Rect? = highlight
            ?.intersect(Rect(0f, 0f, width, height))
            ?.takeIf { it.width > 1f && it.height > 1f }
        // Dims the screen except for a rounded cut-out around the highlighted target, then outlines it.
        Canvas(Modifier.matchParentSize()) {
            val mask = Path().apply {
                // With the even-odd rule, the cut-out overlaps the full-screen rect twice, so it
                // stays unfilled while the rest is dimmed.
                fillType = PathFillType.EvenOdd
                addRect(Rect(Offset.Zero, size))
                visible?.let {
                    // The cut-out grows by 4dp on each side, matching the outline drawn below,
                    // which is offset by 4dp and enlarged by 8dp.
                    addRoundRect(RoundRect(it.inflate(4.dp.toPx()), 12.dp.toPx(), 12.dp.toPx()))
                }
            }
            drawPath(mask, Color.Black.copy(alpha = 0.38f))
            visible?.let {
                drawRoundRect(
                    color,
                    topLeft = it.topLeft - Offset(4.dp.toPx(), 4.dp.toPx()),
                    size = Size(it.width + 8.dp.toPx(), it.height + 8.dp.toPx()),
                    cornerRadius = CornerRadius(12.dp.toPx()),
                    style = Stroke(2.dp.toPx())
                )
            }
        }
        // Keep the card away from the highlighted target: move it to the top when the target sits low.
        val top = visible != null && visible.center.y > height / 2f
        // The card is capped at 480dp wide and at 27% of the height when collapsed or 46% when
        // expanded; as a traversal group, its content is read together.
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

// Content of the tutorial coach card: a header row with progress and collapse/exit buttons,
// then a scrolling area with the step title, optional body and hint, and the action chips.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TutorialCoachCard(
    chapter: TutorialChapter,
    tutorial: TutorialController,
    color: Color,
    collapsed: Boolean,
    onToggleCollapsed: () -> Unit,
    step: TutorialStep,
    missingTrack: Boolean,
    hasTarget: Boolean
) {
    Column(
        Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The one-based position of the current step within the chapter.
            Text(
                "${chapter.title} · ${tutorial.stepIndex + 1}/${chapter.steps.size}",
                modifier = Modifier.weight(1f),
                color = color,
                style = MaterialTheme.typography.labelMedium
            )
            // The arrow is turned 180 degrees when collapsed, so it points the other way for
            // expanding.
            IconButton(onClick = onToggleCollapsed) { Icon(Icons.Default.KeyboardArrowDown, if (collapsed) null else "折叠", Modifier.rotate(if (collapsed) 180f else 0f)) }
            // Pausing keeps the step, so the chapter resumes here when started again.
            IconButton(onClick = tutorial::pause) { Icon(Icons.Default.Close, "完全退出") }
        }
        // weight with fill = false lets this area shrink to fit under the card's height cap and
        // scroll, without forcing it to take the full height.
        Column(
            Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(step.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            // Collapsing hides the body and the hint, but the title and the action buttons stay
            // visible.
            if (!collapsed) {
                Text(
                    if (missingTrack) "先选择一首歌曲再继续这一操作。还没有音乐时可跳过本步，稍后在教程中重新练习。" else step.body,
                    style = MaterialTheme.typography.bodyMedium
                )
                // The target is not on screen yet
                if (!hasTarget && !missingTrack) {
                    Text(
                        "可以滚动查找目标，或点击“定位本步”。",
                        color = ResonanceColors.muted,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                if (missingTrack) {
                    // Only offered while a needed track is missing; it advances with the step
                    // counted as skipped.
                    TextButton(onClick = { tutorial.advance(skipped = true) }) { Text("跳过本步") }
                }
                TextButton(onClick = tutorial::pause) { Text("退出") }
                TextButton(onClick = tutorial::locate) { Text("定位本步") }
                // A step whose condition was not met counts as skipped when the user moves on.
                FilledTonalButton(onClick = { tutorial.advance(skipped = step.completion != null) }) {
                    Text("下一步")
                }
            }
        }
    }
}
