/*
 * Declares the contract an assistant backend fulfils: AI chat and text completion, lyric
 * translation and synchronized lyrics, recommendations with per-track feedback, video and
 * screenshot imports, music source plugins, cover matching, download storage and Bilibili QR
 * login. Almost every member is a suspend function, so callers need a coroutine. Several members
 * that return Unit, such as chat and recommend, hand back no result directly, while state exposes
 * the current MusicAssistantState for observers. Some members have default bodies that do nothing,
 * return empty values or throw, so an implementation may leave those features out and callers must
 * handle each fallback.
 */
package com.velvonor.player.platform

import com.velvonor.player.model.AiConnection
import com.velvonor.player.model.AiImage
import com.velvonor.player.model.AssistantMessage
import com.velvonor.player.model.BiliQrPollResult
import com.velvonor.player.model.BiliQrPollStatus
import com.velvonor.player.model.BiliQrSession
import com.velvonor.player.model.BilibiliVideo
import com.velvonor.player.model.LibraryDestination
import com.velvonor.player.model.Lyrics
import com.velvonor.player.model.MusicAssistantState
import com.velvonor.player.model.MusicCleanupReport
import com.velvonor.player.model.MusicFeatureSettings
import com.velvonor.player.model.MusicSourceInfo
import com.velvonor.player.model.MusicStorageReport
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.RecommendationFeedback
import com.velvonor.player.model.RecommendationVote
import com.velvonor.player.model.ScreenshotImportDraft
import com.velvonor.player.model.ScreenshotPlaylistDraft
import com.velvonor.player.model.SourceSong
import com.velvonor.player.model.Track
import com.velvonor.player.model.VideoImportRequest

import kotlinx.coroutines.flow.StateFlow

interface MusicAssistantServices {
    /**
     * As a StateFlow it always holds a current value, and a new collector first receives the
     * latest snapshot.
     */
    val state: StateFlow<MusicAssistantState>
    suspend fun settings(): MusicFeatureSettings
    suspend fun saveSettings(settings: MusicFeatureSettings)
    suspend fun testConnection(connection: AiConnection): String
    suspend fun completeText(messages: List<AssistantMessage>, maxTokens: Int): String
    suspend fun cachedTranslation(lyrics: Lyrics, language: String): Lyrics?

    suspend fun chat(message: String, images: List<AiImage> = emptyList())
    /**
     * The default throws IllegalStateException, so only implementations that override it accept
     * confirmations, and callers elsewhere must expect the exception.
     */
    suspend fun confirmAudioDeletion(requestId: String, confirmed: Boolean) {
        throw IllegalStateException("当前助手不支持音频删除确认")
    }
    suspend fun confirmScreenshotImport(draftId: String, playlists: List<ScreenshotPlaylistDraft>)
    /**
     * The default body returns Unit without doing anything, so saving a draft has no effect unless
     * it is overridden.
     */
    suspend fun saveScreenshotImportDraft(draft: ScreenshotImportDraft) = Unit
    suspend fun discardScreenshotImport()
    suspend fun inspectVideo(link: String): BilibiliVideo
    suspend fun importVideo(request: VideoImportRequest): Track
    suspend fun translate(track: Track, lyrics: Lyrics, language: String, force: Boolean = false): Lyrics
    suspend fun recommend(force: Boolean = false)
    suspend fun dislike(track: Track, reason: String = "")
    suspend fun recordDislikeReason(track: Track, reason: String)
    /**
     * This is not a suspend function, so it can be called outside a coroutine; a null return means
     * there is no feedback to give for the track.
     */
    fun feedbackFor(track: Track): RecommendationFeedback?
    suspend fun setRecommendationVote(track: Track, vote: RecommendationVote)
    suspend fun saveRecommendationComment(track: Track, comment: String)
    suspend fun retain(trackId: String)
    suspend fun updateLibrarySnapshot(tracks: List<Track>, playlists: List<Playlist>)
    suspend fun retryTask(id: String)
    suspend fun retryFailedTasks(ids: List<String>)
    /**
     * Here force defaults to true, while translate and recommend default it to false, so a call
     * that leaves out the argument passes true.
     */
    suspend fun matchCover(track: Track, force: Boolean = true): Track
    suspend fun matchVideoCovers()
    suspend fun matchMissingCovers()
    suspend fun setCover(track: Track, path: String): Track
    suspend fun generateSynchronizedLyrics(track: Track, lyrics: Lyrics? = null): Lyrics
    suspend fun cachedSynchronizedLyrics(track: Track): Lyrics?
    suspend fun createSession(title: String = "新对话"): String
    suspend fun switchSession(sessionId: String)
    suspend fun deleteSession(sessionId: String)
    suspend fun clearCurrentSession()
    /**
     * The default returns an empty list, so restoring yields no sources unless this is overridden.
     */
    suspend fun restoreBuiltinSources(): List<MusicSourceInfo> = emptyList()
    suspend fun installSource(text: String): MusicSourceInfo
    suspend fun installSourceUrl(url: String): List<MusicSourceInfo>
    suspend fun enableSource(id: String, enabled: Boolean)
    suspend fun removeSource(id: String)
    suspend fun searchSources(query: String): List<SourceSong>
    suspend fun importSourceSong(song: SourceSong, playlistId: String? = null): Track
    suspend fun prepareSourcePreview(song: SourceSong): String?
    suspend fun clearSourcePreview()
    suspend fun storageReport(checkDuplicates: Boolean = false): MusicStorageReport
    /**
     * includeSaved defaults to false, so a plain call passes false for that flag.
     */
    suspend fun cleanupDownloads(ids: List<String>, includeSaved: Boolean = false): MusicCleanupReport
    suspend fun restoreDownload(trackId: String): Track
    suspend fun saveLyricOffset(track: Track, lyrics: Lyrics, deltaMs: Long): Lyrics
    suspend fun acknowledgeAction(id: String)
    /**
     * Both playlistId and newName are nullable and default to null.
     */
    suspend fun saveToPlaylist(trackIds: List<String>, playlistId: String? = null, newName: String? = null): String
    /**
     * This default does nothing, while analyzeAudioFeatures below throws instead.
     */
    suspend fun refreshAudioFeatures(tracks: List<Track>) = Unit
    suspend fun analyzeAudioFeatures(tracks: List<Track>) {
        throw IllegalStateException("当前平台不支持本地节拍分析")
    }
    suspend fun updateUiContext(player: PlayerState, destination: LibraryDestination)
    /**
     * cancel is not a suspend function and returns nothing.
     */
    fun cancel()

    /**
     * The default null return means the implementation offers no QR login session.
     */
    suspend fun createBilibiliQrSession(): BiliQrSession? = null

    /**
     * Instead of throwing, the default returns an ERROR status with a fixed message, so callers
     * handle a missing feature through the same status check as a failed poll.
     */
    suspend fun pollBilibiliQrStatus(qrcodeKey: String): BiliQrPollResult {
        return BiliQrPollResult(
            status = BiliQrPollStatus.ERROR,
            message = "不支持该操作",
        )
    }
}
