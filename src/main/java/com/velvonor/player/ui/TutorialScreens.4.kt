package com.velvonor.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.tutorial.ChapterProgress
import com.velvonor.player.tutorial.TutorialCatalog
import com.velvonor.player.tutorial.TutorialChapter

@Composable
private fun ColumnScope.readingContent(reading: TutorialChapter, tutorial: TutorialController) {
    Text(reading.description, color = ResonanceColors.muted)
    Spacer(Modifier.height(12.dp))
    // Starting from the reading view hands the whole chapter to the controller.
    Button(onClick = { tutorial.start(reading) }) { Text("开始这一章") }
    // Step numbers shown to the reader start at 1 while the list index starts at 0.
    reading.steps.forEachIndexed { index, step ->
        SectionHeader("${index + 1}. ${step.title}")
        Text(step.body, Modifier.padding(bottom = 16.dp), style = MaterialTheme.typography.bodyLarge)
    }
}

@Composable
private fun ColumnScope.quickStartContent(tutorial: TutorialController) {
    Text("快速认识，也可以一步步学会。", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge)
    Text("学习进度保存在本机，退出后可回来继续。", Modifier.padding(top = 6.dp, bottom = 18.dp), color = ResonanceColors.muted)
    // The card subtitle switches once the quick tour is marked completed, so the card stays
    // reachable for re-reading.
    TutorialCard(
        "快速了解",
        if (tutorial.progress.quickCompleted) "已看完 · 随时重新浏览" else "四页图文 · 从音乐导入到更多功能",
        { quickCardActions(tutorial) },
    )
    SectionHeader("跟着操作")
    TutorialCatalog.chapters.forEachIndexed { index, chapter ->
        val saved = tutorial.progress.chapters[chapter.id] ?: ChapterProgress()
        // A chapter counts as ended once nextStep reaches the step count; a chapter with zero
        // steps is ended even with no saved progress.
        val ended = saved.nextStep >= chapter.steps.size
        // Finished chapters report skipped steps; unfinished ones report where to resume.
        val status = when {
            // Order matters: the ended checks must run before the resume check, or a finished
            // chapter would show a step number past the end.
            ended && saved.skipped.isEmpty() -> "已完成"
            ended -> "已浏览 · ${saved.skipped.size} 步跳过"
            // nextStep is zero-based, so the resume label adds one; nextStep 2 shows step 3.
            saved.nextStep > 0 -> "学到第 ${saved.nextStep + 1} 步"
            else -> "${chapter.steps.size} 步"
        }
        TutorialCard("${index + 1}. ${chapter.title}", "${chapter.description} · $status", { chapterCardActions(tutorial, chapter, saved, ended) })
    }
    SectionHeader("常见问题")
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
        Text(description, color = ResonanceColors.muted, style = MaterialTheme.typography.bodyMedium)
        actions()
    }
}
