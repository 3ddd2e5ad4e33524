/*
 * Contract for platform lyrics work: loading or AI-generating lyrics, saving an offset, embedding
 * lyrics into audio files, editing track metadata and choosing a lyrics folder. The floating
 * lyrics and overlay calls have defaults: updates do nothing, overlays count as allowed, and
 * permission requests return false.
 */
package com.velvonor.player.platform

import com.velvonor.player.model.Lyrics
import com.velvonor.player.model.LyricsFetchResult
import com.velvonor.player.model.LyricsUiState
import com.velvonor.player.model.MusicFeatureSettings
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.Track

interface LyricsServices {
    suspend fun chooseLyricsFolder(): String?
    suspend fun loadLyrics(track: Track, forceRefresh: Boolean = false): LyricsFetchResult
    suspend fun embedLyricsToAudioFile(track: Track, lyrics: Lyrics): Boolean?
    suspend fun saveLyricsOffset(track: Track, offsetMs: Long): Lyrics?
    suspend fun editTrackMetadata(track: Track, newTitle: String, newArtist: String, newAlbum: String): Track?
    suspend fun requestAiLyrics(track: Track): LyricsFetchResult
    fun updateFloatingLyrics(player: PlayerState, lyrics: LyricsUiState, settings: MusicFeatureSettings) = Unit
    fun canDrawOverlays(): Boolean = true
    fun requestOverlayPermission(): Boolean = false
}
