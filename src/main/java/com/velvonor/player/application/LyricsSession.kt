/*
 * Loads lyrics for a track and publishes each UI state through the callback. A generation counter
 * lets only the newest request publish its outcome: every load and every accepted lyrics value
 * bumps it, and an older load that finishes later drops its result. accept applies lyrics only
 * when the id matches the track last given to load.
 */
package com.velvonor.player.application

import com.velvonor.player.model.Lyrics
import com.velvonor.player.model.LyricsFetchResult
import com.velvonor.player.model.LyricsUiState
import com.velvonor.player.model.Track
import com.velvonor.player.platform.LyricsServices
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

class LyricsSession(
    private val services: LyricsServices,
    private val publish: (LyricsUiState) -> Unit,
) {
    private var generation = 0L
    private var trackId: String? = null

    suspend fun load(track: Track?, forceRefresh: Boolean = false) {
        val request = ++generation
        trackId = track?.id
        // A null track or one without a source URI publishes Idle and stops; the generation was
        // still bumped, so any earlier load in flight is discarded.
        if (track?.sourceUri == null) {
            publish(LyricsUiState.Idle)
            return
        }
        publish(LyricsUiState.Loading)
        try {
            val result = services.loadLyrics(track, forceRefresh)
            currentCoroutineContext().ensureActive()
            if (request != generation) return
            publish(
                when (result) {
                    is LyricsFetchResult.Found -> LyricsUiState.Ready(result.lyrics)
                    is LyricsFetchResult.Unavailable -> LyricsUiState.Unavailable(result.message, result.retryable)
                },
            )
        } catch (error: CancellationException) {
            // Cancellation is rethrown so it is not turned into an Unavailable state.
            throw error
        } catch (_: Exception) {
            currentCoroutineContext().ensureActive()
            if (request == generation) {
                publish(LyricsUiState.Unavailable("歌词查询未完成，请检查网络后重试", retryable = true))
            }
        }
    }

    fun accept(id: String, lyrics: Lyrics) {
        if (trackId == id) {
            val request = ++generation
            publish(LyricsUiState.Ready(lyrics))
        }
    }
}
