/*
 * Renders one row of a lazy track list: for the given index it looks up the track, derives the
 * current, playing and selected flags, and passes them with the callbacks to TrackRow.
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

/**
 * Serves as the item content lambda, so the list calls invoke with its LazyItemScope for each
 * index; a click passes the playable list rather than items.
 */
internal class LibraryDetailViewItemContent(
    private val items: List<Track>,
    private val playerState: PlayerState,
    private val selectedTrackIds: Set<String>,
    private val onTrackSelected: (Track, List<Track>) -> Unit,
    private val playable: List<Track>,
    private val userPlaylists: List<Playlist>,
    private val onPlaylistMembershipChange: (Track, Playlist, Boolean) -> Unit,
    private val onDeleteLocalTrack: (Track) -> Unit,
    private val onToggleFavorite: (Track) -> Unit,
    private val isMultiSelectMode: Boolean,
    private val onToggleTrackSelect: (String) -> Unit,
    private val onPlayNext: (Track) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or this lookup throws.
        val track = items[index]
        // With no current track this compares null to the id, so no row is marked current.
        val isCurrent = playerState.currentTrack?.id == track.id
        // The lambdas are remembered per track and callback so recomposition reuses them;
        // trackIndex is one-based, so index 0 shows as 1.
        TrackRow(
            track = track,
            isCurrentTrack = isCurrent,
            isPlaying = isCurrent && playerState.isPlaying,
            onClick = remember(onTrackSelected, track, playable) {
                { onTrackSelected(track, playable) }
            },
            userPlaylists = userPlaylists,
            onPlaylistMembershipChange = onPlaylistMembershipChange,
            onDelete = onDeleteLocalTrack,
            onToggleFavorite = onToggleFavorite,
            // Item placement animations are skipped when reduced motion is on.
            modifier = if (LocalReducedMotion.current) Modifier else with(scope) { Modifier.animateItem() },
            trackIndex = index + 1,
            isMultiSelectMode = isMultiSelectMode,
            isSelected = track.id in selectedTrackIds,
            onToggleSelect = remember(onToggleTrackSelect, track) {
                { onToggleTrackSelect(track.id) }
            },
            onPlayNext = onPlayNext,
        )
    }
}
