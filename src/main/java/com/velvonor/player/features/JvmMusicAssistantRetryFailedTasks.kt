package com.velvonor.player.features

import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

suspend fun JvmMusicAssistant.retryFailedTasks(ids: List<String>) {
    require(ids.size in 1..100) { "一次可重试 1–100 个步骤" }
    val selected = ids.distinct().map {
        journal.record(it) ?: error("任务记录已过期")
    }
    val failedOutcomes = setOf("Failed", "Cancelled", "Interrupted")
    // Every record is checked before any retry starts, so one ineligible task rejects the whole
    // batch.
    require(selected.all { it.optString("kind") != "syncLyrics" && it.optString("outcome") in failedOutcomes }) { "仅可批量重试未完成的免费媒体步骤；收费歌词需单独确认" }
    val selectedIds = selected.map { it.getString("id") }.toSet()
    val errors = mutableListOf<String>()
    for (item in selected) {
        require(item.optString("kind") != "syncLyrics") { "收费歌词请单独确认后重试" }
        // Skip tasks whose ancestor is also selected; retrying the ancestor covers them.
        var parentId = item.optString("parentId")
        var inheritedByIds = false
        val seen = mutableSetOf<String>()
        // The seen set stops the walk if parent links form a cycle.
        while (parentId.isNotBlank() && seen.add(parentId)) {
            if (parentId in selectedIds) { inheritedByIds = true; break }
            parentId = journal.record(parentId)?.optString("parentId").orEmpty()
        }
        if (inheritedByIds) continue
        currentCoroutineContext().ensureActive()
        try {
            retryRecordedTask(item.getString("id"))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            errors += e.message.orEmpty()
        }
    }
    if (errors.isNotEmpty()) error("部分步骤仍未完成：${errors.joinToString("；").take(1200)}")
}
