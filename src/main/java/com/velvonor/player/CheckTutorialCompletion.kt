/*
 * Checks whether the current tutorial step's completion condition already holds, using imported
 * tracks, player state, playlists or settings, and if it does, reports that completion to the
 * tutorial controller.
 */
package com.velvonor.player

import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.Track
import com.velvonor.player.tutorial.TutorialCompletion
import com.velvonor.player.ui.MusicFeatureController
import com.velvonor.player.ui.TutorialController

internal suspend fun checkTutorialCompletion(
    tutorialController: TutorialController,
    features: MusicFeatureController,
    importedTracks: List<Track>,
    playerState: PlayerState,
    playlists: List<Playlist>
) {
    val settings = features.settings
    val completion = tutorialController.step?.completion
    // With no step, completion is null and falls to else, so nothing is reported; unlisted kinds
    // also count as unsatisfied.
    val satisfied = when (completion) {
        TutorialCompletion.MusicAvailable -> importedTracks.any { it.sourceUri != null }
        TutorialCompletion.TrackSelected -> playerState.currentTrack != null
        TutorialCompletion.TrackFavorite -> playerState.currentTrack?.isFavorite == true
        TutorialCompletion.PlaylistCreated -> playlists.any {
            // Playlists with this id never count, so only other playlists satisfy this step.
            it.id != "resonance-daily-recommendations"
        }
        // With no current track, let yields null, which fails the == true check; otherwise the
        // track id must appear in a counted playlist.
        TutorialCompletion.TrackAdded -> playerState.currentTrack?.id?.let { trackId ->
            playlists.any { playlist ->
                playlist.id != "resonance-daily-recommendations" &&
                    playlist.tracks.any { it.id == trackId }
            }
        } == true
        TutorialCompletion.CookieAvailable -> settings.bilibiliCookie.isNotBlank()
        TutorialCompletion.AiConfigured -> settings.connections.any {
            it.provider == settings.assistantProvider && it.configured
        }
        TutorialCompletion.RecommendationsEnabled -> settings.recommendationsEnabled
        TutorialCompletion.FloatingEnabled -> settings.floatingLyrics
        else -> false
    }
    if (satisfied) completion?.let(tutorialController::event)
}
