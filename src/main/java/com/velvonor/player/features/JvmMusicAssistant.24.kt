package com.velvonor.player.features

import com.velvonor.player.model.Lyrics
import com.velvonor.player.model.MusicFeatureSettings
import com.velvonor.player.model.RecommendationVote
import com.velvonor.player.model.Track
import com.velvonor.player.platform.MusicAssistantServices
import com.velvonor.player.playback.ListeningStatsStore
import java.nio.file.Path

class JvmMusicAssistant(
    internal val store: MusicJsonStore,
    internal val library: MusicLibraryAccess
) : MusicAssistantServices {
    private val translator by lazy { LlmTranslator(store) }

    @Volatile
    internal var cachedSettings: MusicFeatureSettings? = null

    private var recommendationAcquiring = false

    // Set while a recommendation run was started automatically rather than on request
    private var automaticRecommendation = false

    override suspend fun translate(
        track: Track,
        lyrics: Lyrics,
        language: String,
        force: Boolean
    ): Lyrics = task("翻译歌词") {
        // force drops the cached translation, so the text is translated again and saved.
        val cached = lyrics.translations[language]?.takeIf { !force }
        if (cached != null) return@task lyrics
        val translated = translator.translate(lyrics.original, language, settings())
        check(translated.original.isNotEmpty()) { "歌词翻译结果为空" }
        val updated = lyrics.withTranslation(language, translated.original)
        library.saveLyrics(track.id, updated)
        updated
    }

    override suspend fun recommend(force: Boolean) {
        val initial = settings()
        if (!initial.recommendationsEnabled) return
        if (!force && !library.automaticDownloadsAllowed(initial.recommendationsUnmeteredOnly)) return
        // Forced runs skip the running-task check and the interval check. With intervalHours = 24,
        // the next automatic run waits 86,400,000 ms after createdAt.
        if (!force && (
                state.value.task.running ||
                    System.currentTimeMillis() - state.value.recommendations.createdAt < initial.intervalHours * 3_600_000L
                )
        ) {
            return
        }
        // Skips the run while an earlier recommendation is still waiting to be heard or rated.
        if (!force && hasUnlistenedRecommendations()) return
        if (!force && !recommendationAttemptDue(initial)) return

        task("生成每日推荐") {
            // Only automatic runs get the network check while acquiring, so a forced run is never
            // stopped by a metered connection.
            automaticRecommendation = !force
            try {
                recommendInternal(force)
            } finally {
                // Reset in finally so a failed run cannot leave the next forced run marked as
                // automatic.
                automaticRecommendation = false
            }
        }
    }

    private fun recommendationAttemptDue(
        settings: MusicFeatureSettings,
        now: Long = System.currentTimeMillis()
    ): Boolean {
        val lastAttempt = store.read().optLong("recommendationLastAttemptAt", 0L)
        // A last attempt in the future (clock moved back) also counts as due
        return lastAttempt <= 0L || now - lastAttempt !in 0L until settings.intervalHours * 3_600_000L
    }

    private fun hasListened(trackId: String): Boolean {
        // A track that is playing now counts as listened before any stats are read.
        if (library.hasListened(trackId) || library.playingTrackId() == trackId) return true
        val parent: Path = store.directory.parent
        val stats = ListeningStatsStore(parent).getTrackStats(trackId)
        return stats != null && (stats.totalSeconds > 0L || stats.playCount > 0)
    }

    private suspend fun hasUnlistenedRecommendations(): Boolean {
        val previous = state.value.recommendations
        if (previous.trackIds.isEmpty()) return false
        val tracksById = library.tracks().associateBy { it.id }
        val currentTracks = previous.trackIds.mapNotNull { tracksById[it] }
        if (currentTracks.isEmpty()) return false
        val feedback = RecommendationFeedbackCodec.read(store.read())
        // One track with no listening and no vote or comment is enough to count the set as
        // unlistened.
        return currentTracks.any { track ->
            val recommendationHistoryKey = RecommendationPolicy.identity(track.title, track.artist)
            val recommendationFeedback = feedback[recommendationHistoryKey]
            val hasRecommendationFeedback = recommendationFeedback?.let {
                // A Neutral vote with a blank comment counts as no feedback.
                it.vote != RecommendationVote.Neutral || it.comment.isNotBlank()
            } ?: false
            !hasListened(track.id) && !hasRecommendationFeedback
        }
    }

    /**
     * Does nothing unless an automatic run is acquiring. Otherwise it fails the task while the
     * network breaks the unmetered-only setting, and finished songs are kept.
     */
    private suspend fun checkAutomaticDownloadNetwork() {
        if (!recommendationAcquiring || !automaticRecommendation) return
        val resonanceSettings = cachedSettings ?: settings()
        if (!library.automaticDownloadsAllowed(resonanceSettings.recommendationsUnmeteredOnly)) {
            error("自动推荐正在等待符合设置的网络；已完成歌曲保留")
        }
    }
}
