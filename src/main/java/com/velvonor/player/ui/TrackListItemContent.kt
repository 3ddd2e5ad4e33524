/*
 * Renders one row of the track list in a lazy list. invoke looks up the track at index in items,
 * derives its current, playing and selected flags from playerState and selectedTrackIds, and
 * builds its modifier and memoized callbacks. It then hands all of these to TrackRow. A tap passes
 * filteredTracks, not items, to onTrackSelected. Only the row whose id equals firstPlayableId
 * carries the tutorial target, so when firstPlayableId is null no row has it.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.velvonor.player.design.LocalReducedMotion
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.Track
import com.velvonor.player.tutorial.TutorialTarget

internal class TrackListItemContent(
    private val items: List<Track>,
    private val playerState: PlayerState,
    private val selectedTrackIds: Set<String>,
    private val firstPlayableId: String?,
    private val onTrackSelected: (Track, List<Track>) -> Unit,
    private val filteredTracks: List<Track>,
    private val userPlaylists: List<Playlist>,
    private val onPlaylistMembershipChange: (Track, Playlist, Boolean) -> Unit,
    private val onDeleteLocalTrack: (Track) -> Unit,
    private val onToggleFavorite: (Track) -> Unit,
    private val isMultiSelectMode: Boolean,
    private val onToggleTrackSelect: (String) -> Unit,
    private val onPlayNext: (Track) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val track = items[index]
        val isCurrentTrack = playerState.currentTrack?.id == track.id
        // Both conditions must hold: a current track that is paused is highlighted as current but
        // reports isPlaying false.
        val isPlaying = playerState.currentTrack?.id == track.id && playerState.isPlaying
        val isTrackSelected = selectedTrackIds.contains(track.id)
        val reducedMotion = LocalReducedMotion.current
        // Reduced motion drops the placement animation. animateItem is only reachable inside
        // LazyItemScope, hence with(scope). The tutorial modifier is appended to this base below.
        val baseModifier = if (reducedMotion) {
            Modifier
        } else {
            with(scope) { Modifier.animateItem() }
        }
        // Anchor the tutorial highlight on the first playable row.
        val itemModifier = baseModifier.then(
            if (track.id == firstPlayableId) Modifier.tutorialTarget(TutorialTarget.TrackList) else Modifier,
        )
        // This is keyed on the callback, track and filteredTracks, so the same lambda instance is
        // reused across recompositions until one of them changes.
        val onSelectTrack = remember(onTrackSelected, track, filteredTracks) {
            { onTrackSelected(track, filteredTracks) }
        }
        val onToggleSelect = remember(onToggleTrackSelect, track) {
            { onToggleTrackSelect(track.id) }
        }
        TrackRow(
            track = track,
            isCurrentTrack = isCurrentTrack,
            isPlaying = isPlaying,
            onClick = onSelectTrack,
            userPlaylists = userPlaylists,
            onPlaylistMembershipChange = onPlaylistMembershipChange,
            onDelete = onDeleteLocalTrack,
            onToggleFavorite = onToggleFavorite,
            modifier = itemModifier,
            isMultiSelectMode = isMultiSelectMode,
            isSelected = isTrackSelected,
            onToggleSelect = onToggleSelect,
            onPlayNext = onPlayNext,
        )
    }
}
