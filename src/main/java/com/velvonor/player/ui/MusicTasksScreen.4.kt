package com.velvonor.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import com.velvonor.player.model.MusicAssistantState
import com.velvonor.player.model.Track
import com.velvonor.player.platform.MusicAssistantServices

/**
 * Save stays disabled while the name is empty or only whitespace, so the action never receives a
 * blank playlist name.
 */
@Composable private fun recommendationsConfirmButton(feature: MusicFeatureController, assistant: MusicAssistantServices, saving: MutableState<List<Track>>, playlistName: MutableState<String>, createPlaylist: MutableState<Boolean>, selecting: MutableState<Boolean>, selected: MutableState<Set<String>>) { TextButton(onClick = { recommendationsLambda38Action(feature, saving, playlistName, createPlaylist, selecting, selected, assistant) }, enabled = playlistName.playlistNameValue.isNotBlank()) { Text("保存") } }
/**
 * Cancel only closes the dialog and leaves the typed name in place.
 */
@Composable private fun recommendationsCancelButton(createPlaylist: MutableState<Boolean>) { TextButton(onClick = { createPlaylist.createPlaylistValue = false }) { Text("取消") } }
/**
 * Each edit goes through recommendationsLambda40Action rather than straight into the state, so the
 * field shows whatever that function stores.
 */
@Composable private fun recommendationsPlaylistNameField(playlistName: MutableState<String>) { OutlinedTextField(value = playlistName.playlistNameValue, onValueChange = { recommendationsLambda40Action(playlistName, it) }, label = { Text("歌单名称") }, singleLine = true) }

/**
 * origins[track.id] yields null when the track has no recorded origin, and that null is passed on
 * as is.
 */
@Composable private fun recommendationsTrackDetails(track: Track, state: State<MusicAssistantState>) { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { TrackSourceDetails(track, state.stateValue.origins[track.id]); Text("不喜欢会删除实际音频并移出所有歌单，包括已保存的歌曲。", style = MaterialTheme.typography.bodySmall) } }

// Read and write access to the screen's state holders.
private var MutableState<List<Track>>.savingValue: List<Track> get() = value; set(v) { value = v }
/**
 * Properties with the same receiver type resolve on any such state, so their names document intent
 * and are not checked.
 */
private var MutableState<Boolean>.choosePlaylistValue: Boolean get() = value; set(v) { value = v }
private var MutableState<Boolean>.createPlaylistValue: Boolean get() = value; set(v) { value = v }
private var MutableState<String>.playlistNameValue: String get() = value; set(v) { value = v }
private var MutableState<Boolean>.selectingValue: Boolean get() = value; set(v) { value = v }
private var MutableState<Set<String>>.selectedValue: Set<String> get() = value; set(v) { value = v }
private var MutableState<Track>.infoValue: Track get() = value; set(v) { value = v }
private var MutableState<Track>.commentingValue: Track get() = value; set(v) { value = v }
private var MutableState<String>.commentDraftValue: String get() = value; set(v) { value = v }
private val State<MusicAssistantState>.stateValue: MusicAssistantState get() = value
