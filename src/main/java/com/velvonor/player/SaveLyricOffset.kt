/*
 * Saves a lyric timing shift for one track through the optional music assistant. If that track is
 * still the current one, it passes the returned lyrics to the lyrics session and copies the new
 * offset into the generated and translated lyrics.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState
import com.velvonor.player.application.LyricsSession
import com.velvonor.player.model.Lyrics
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.Track
import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.ui.MusicFeatureController

internal class SaveLyricOffset(
    private val services: PlatformServices,
    private val track: Track,
    private val current: Lyrics,
    private val delta: Long,
    private val lyricSession: LyricsSession,
    private val features: MusicFeatureController,
    private val playerState: MutableState<PlayerState>
) {
    suspend operator fun invoke() {
        try {
            // If there is no assistant, this yields null, so nothing is updated and no message is
            // shown.
            val updated = services.musicAssistant?.saveLyricOffset(track, current, delta)
            if (updated != null && playerState.value.currentTrack?.id == track.id) {
                lyricSession.accept(track.id, updated)
                features.generatedLyrics = features.generatedLyrics?.copy(offsetMs = updated.offsetMs)
                features.translated = features.translated?.copy(offsetMs = updated.offsetMs)
            }
        } catch (error: Exception) {
            // Any exception becomes a user-facing message made of a fixed prefix and the error
            // text.
            features.message = "歌词校准保存失败：${error.message}"
        }
    }
}
