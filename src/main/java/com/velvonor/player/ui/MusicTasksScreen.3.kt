package com.velvonor.player.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.velvonor.player.model.Track
import com.velvonor.player.platform.MusicAssistantServices

private fun launchSimilarTracks(
    feature: MusicFeatureController,
    saving: androidx.compose.runtime.MutableState<List<Track>>,
    choosePlaylist: androidx.compose.runtime.MutableState<Boolean>,
    selecting: androidx.compose.runtime.MutableState<Boolean>,
    selected: androidx.compose.runtime.MutableState<Set<String>>,
    assistant: MusicAssistantServices,
    selectedTrackId: String,
) {
    // Read the ids before line 22 clears the list, or the launch would get an empty selection. All
    // selection and dialog state is reset before launching.
    val selectedIds = saving.value.map { it.id }
    choosePlaylist.value = false
    saving.value = emptyList()
    selecting.value = false
    selected.value = emptySet()
    feature.launch(
        SimilarTracksLaunch(
            feature = feature,
            assistant = assistant,
            selectedIds = selectedIds,
            trackId = selectedTrackId,
        )
    )
}

private fun launchPlaylistCreation(
    feature: MusicFeatureController,
    saving: androidx.compose.runtime.MutableState<List<Track>>,
    playlistName: androidx.compose.runtime.MutableState<String>,
    createPlaylist: androidx.compose.runtime.MutableState<Boolean>,
    selecting: androidx.compose.runtime.MutableState<Boolean>,
    selected: androidx.compose.runtime.MutableState<Set<String>>,
    assistant: MusicAssistantServices,
) {
    // Ids and name are copied first, because the selection state is cleared before the launch
    // runs.
    val selectedIds = saving.value.map { it.id }
    val name = playlistName.value
    createPlaylist.value = false
    saving.value = emptyList()
    selecting.value = false
    selected.value = emptySet()
    feature.launch(
        PlaylistCreationLaunch(
            feature = feature,
            assistant = assistant,
            selectedIds = selectedIds,
            playlistName = name,
        )
    )
}

// Playlist names are capped at 80 characters.
private fun androidx.compose.runtime.MutableState<String>.updatePlaylistName(it: String) {
    // Longer input is truncated rather than rejected: pasting 100 characters keeps the first 80.
    value = it.take(80)
}

private fun playTrackFromInfo(
    feature: MusicFeatureController,
    info: androidx.compose.runtime.MutableState<Track?>,
    assistant: MusicAssistantServices,
    track: Track,
) {
    // Clears the shown track first, so the info dialog closes before playback is launched.
    info.value = null
    feature.launch(TrackPlayLaunch(assistant, track, feature))
}

private fun dislikeTrackFromInfo(
    feature: MusicFeatureController,
    track: Track,
    info: androidx.compose.runtime.MutableState<Track?>,
) {
    info.value = null
    feature.dislike(track)
}

@Composable
private fun InfoPlayButton(feature: MusicFeatureController, assistant: MusicAssistantServices, track: Track, busy: Boolean, info: androidx.compose.runtime.MutableState<Track?>) {
    TextButton(onClick = { playTrackFromInfo(feature, info, assistant, track) }, enabled = !busy) { Text("Play") }
}

@Composable
private fun InfoActionsRow(feature: MusicFeatureController, track: Track, busy: Boolean, info: androidx.compose.runtime.MutableState<Track?>) {
    Row {
        TextButton(onClick = { dislikeTrackFromInfo(feature, track, info) }, enabled = !busy) { Text("Dislike") }
        // Close is not gated on busy, so the info view can always be dismissed.
        TextButton(onClick = { info.value = null }) { Text("Close") }
    }
}

@Composable
private fun InfoTitle(track: Track) {
    Text(track.title)
}
