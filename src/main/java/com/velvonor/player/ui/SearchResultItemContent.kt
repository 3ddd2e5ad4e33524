/*
 * Renders one search-result row in a lazy list. invoke takes the item scope and an index, looks up
 * the track in items, and works out whether it is the current track, playing and selected from
 * playerState and selectedTrackIds. It then passes the track, its modifier and memoized callbacks
 * to TrackRow. A tap hands results, not items, to onTrackSelected as the accompanying list.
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

private class SearchResultItemContent(
    private val items: List<Track>,
    private val playerState: PlayerState,
    private val selectedTrackIds: Set<String>,
    private val onTrackSelected: (Track, List<Track>) -> Unit,
    private val results: List<Track>,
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
        // A row counts as playing only when it is the current track and playerState.isPlaying is
        // true, so a current but paused track has isCurrentTrack true and isPlaying false.
        val isPlaying = playerState.currentTrack?.id == track.id && playerState.isPlaying
        val isTrackSelected = selectedTrackIds.contains(track.id)
        val reducedMotion = LocalReducedMotion.current
        // Under reduced motion the row gets a plain Modifier and no placement animation.
        // animateItem can only be called inside LazyItemScope, which is why it runs within
        // with(scope).
        val itemModifier =
            if (reducedMotion) {
                Modifier
            } else {
                with(scope) { Modifier.animateItem() }
            }
        // The lambda is rebuilt only when onTrackSelected, track or results changes. Otherwise
        // TrackRow receives the same onClick instance on each recomposition.
        val onSelectTrack =
            remember(onTrackSelected, track, results) {
                { onTrackSelected(track, results) }
            }
        val onToggleSelect =
            remember(onToggleTrackSelect, track) {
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
