/*
 * Computes and caches beat-analysis features for each distinct track, skipping tracks without
 * audio or with a cached result for the current audio revision. Each track is written as PCM to a
 * temporary file, size-checked, analyzed on the default dispatcher and stored only if its revision
 * is unchanged. Per-track failures are collected rather than stopping the batch.
 */
package com.velvonor.player.features

import com.velvonor.player.audio.AudioFeatureAnalyzer
import com.velvonor.player.audio.AudioFeatures
import com.velvonor.player.model.ImportProgress
import com.velvonor.player.model.Track

import java.nio.file.Files
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal suspend fun JvmMusicAssistant.analyzeAudioFeaturesOf(tracks: List<Track>) {
    // Duplicate ids are analyzed once, and progress counts use this deduplicated size.
    val playable = tracks.distinctBy { it.id }
    val errors = mutableListOf<String>()
    playable.forEachIndexed { index, track ->
        currentCoroutineContext().ensureActive()
        status(ImportProgress("本地节拍分析", track.title, index, playable.size))
        if (!library.audioAvailable(track)) return@forEachIndexed
        try {
            val revision = library.audioRevision(track); val features = audioFeatures.get(track.id)
            if (features?.revision == revision) return@forEachIndexed
            val temporary = Files.createTempFile(store.directory, "bpm-", ".pcm")
            try {
                library.prepareAnalysisAudio(track, temporary)
                currentCoroutineContext().ensureActive()
                // at most 90 seconds of 16 kHz mono PCM
                check(Files.size(temporary) <= 2_880_000L) { "分析音频超出90秒限制" }
                // The limit above equals 90 s × 16,000 samples × 2 bytes, implying two bytes per
                // mono sample.
                val measured = withContext(Dispatchers.Default) { AudioFeatureAnalyzer.analyzePcm(Files.readAllBytes(temporary), 16_000, 1) }
                // Rechecking the revision keeps results from audio that changed during analysis
                // out of the cache.
                check(library.audioRevision(track) == revision) { "分析时音频已改变，请重试" }
                audioFeatures.put(AudioFeatures(track.id, measured.first, measured.second, revision = revision))
            }
            finally { Files.deleteIfExists(temporary) }
        }
        catch (exception: CancellationException) { throw exception }
        catch (exception: Exception) { errors.add("${track.title}：${exception.message}") }
    }
    status(ImportProgress("本地节拍分析", "", playable.size, playable.size, detail = "未完成 ${errors.size} 首"))
    refreshAudioFeatures(playable)
    // Only the first five failures are listed, though the count covers all.
    if (errors.isNotEmpty()) message("assistant", "节拍分析未完成 ${errors.size} 首：${errors.take(5).joinToString("；")}")
    restoreState()
}
