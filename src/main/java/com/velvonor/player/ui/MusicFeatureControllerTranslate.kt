package com.velvonor.player.ui

import com.velvonor.player.model.LyricDisplay
import com.velvonor.player.model.Lyrics
import com.velvonor.player.model.Track
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

// Results only reach the UI while this request is still the latest one.
internal suspend fun MusicFeatureController.translateLyrics(
    target: String,
    track: Track,
    lyrics: Lyrics,
    force: Boolean,
    generation: Long
) {
    try {
        require(target.isNotBlank()) { "请先在「语言与显示」中填写翻译目标语言" }
        settingsWriter.run { }
        beforeTask()
        val result = checkNotNull(assistant) { "歌词翻译服务尚未准备好，请重新打开应用后重试" }.translate(
            track,
            lyrics,
            target,
            force
        )
        currentCoroutineContext().ensureActive()
        // A newer request or changed lyrics/target makes this result stale, so it is dropped
        // silently.
        if (generation == translationGeneration && translationMatches(lyrics, target)) {
            setTranslated(result)
            // Showing a fresh translation switches Original view to Bilingual; other display modes
            // stay as chosen.
            if (settings.lyricDisplay == LyricDisplay.Original) {
                save(settings.copy(lyricDisplay = LyricDisplay.Bilingual))
            }
        }
    } catch (stopped: CancellationException) {
        if (generation == translationGeneration && translationMatches(lyrics, target)) {
            setTranslationError("翻译已取消，可重试")
        }
        // Rethrown so cancellation still propagates to the caller after the error text is set.
        throw stopped
    } catch (exception: Exception) {
        if (generation == translationGeneration && translationMatches(lyrics, target)) {
            // A null or blank exception message falls back to a generic hint.
            val detail = exception.message?.takeIf { it.isNotBlank() } ?: "请检查模型配置或网络后重试"
            setTranslationError("歌词翻译失败：$detail")
        }
    } finally {
        // Only the latest request clears the busy flag and job, so an older one cannot reset a
        // newer run.
        if (generation == translationGeneration) {
            setTranslating(false)
            translationJob = null
        }
    }
}
