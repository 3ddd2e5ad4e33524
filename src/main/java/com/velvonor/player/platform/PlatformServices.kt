/*
 * Merges the playback, library, preference, lyrics and appearance service interfaces into one
 * platform contract and adds optional capabilities whose defaults report a feature as absent or do
 * nothing.
 */
package com.velvonor.player.platform

import com.velvonor.player.model.AiImage
import com.velvonor.player.model.MusicFeatureSettings

interface PlatformServices :
    PlaybackServices,
    LibraryServices,
    PreferenceServices,
    LyricsServices,
    AppearanceServices {
    val supportsKgg: Boolean get() = false
    val supportsWebLogin: Boolean get() = false
    /**
     * The default is null, so callers must check for null before using any assistant feature.
     */
    val musicAssistant: MusicAssistantServices? get() = null
    suspend fun chooseMusicSourceFile(): String? = null
    suspend fun chooseAssistantImages(): List<AiImage> = emptyList()
    suspend fun chooseCoverImage(): String? = null
    suspend fun configureBackgroundRecommendations(settings: MusicFeatureSettings) = Unit
    val supportsKeyboardShortcuts: Boolean get() = false
    suspend fun automaticRecommendationAllowed(unmeteredOnly: Boolean): Boolean = true
    /**
     * The default returns the raw millisecond count as text, so 1000 becomes "1000".
     */
    fun formatDateTime(epochMillis: Long): String = epochMillis.toString()
    suspend fun setTrackFavorite(trackId: String, favorite: Boolean)
    fun close()
}
