/*
 * Draws the library's shared list pieces in Compose: covers, track rows, playlist tiles, empty
 * states and a fixed-size clip shape. Every cover in this file goes through AlbumArtwork, which
 * stacks a decoded picture over a generated sleeve inside one rounded clip; CoverArt, TrackRow and
 * PlaylistCard all call it. TrackRow keeps two remembered flags, one for its dropdown menu and one
 * for the playlist dialog. The menu's playlist item turns the first off and the second on, so the
 * dialog is composed after the Row rather than inside the menu. A callback left null removes its
 * control, and multi-select mode hides the favourite and menu controls.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.velvonor.player.design.GenerativeAlbumSleeve
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.Track
import com.velvonor.player.tutorial.TutorialTarget

/**
 * A cover: the track's artwork file, else the picture embedded in its audio, drawn over the
 * generated sleeve of its seed (which shows while loading and when there is no picture).
 */
@Composable
fun AlbumArtwork(
    seed: Int,
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 12.dp,
    artworkPath: String? = null,
    sourceUri: String? = null,
) {
    // The state starts as null, so only the sleeve shows until decodeArtwork returns. A null
    // result leaves it that way. The producer restarts when artworkPath or sourceUri changes, but
    // not when seed does. Because produceState remembers its value outside those keys, the
    // previous bitmap stays on screen until the new decode assigns.
    val bitmap by produceState<ImageBitmap?>(null, artworkPath, sourceUri) { value = decodeArtwork(artworkPath, sourceUri) }
    // One clip covers both children, so the decoded picture gets the same rounded corners as the
    // sleeve. The caller's modifier must give the Box its size, because both children only fill
    // it.
    Box(modifier.clip(RoundedCornerShape(cornerRadius))) {
        // The sleeve is composed first, so it sits underneath and shows through whenever bitmap is
        // null.
        GenerativeAlbumSleeve(seed, Modifier.fillMaxSize(), cornerRadius)
        // Crop scales the picture to cover the whole box and trims the overflow, so non-square
        // artwork still fills it edge to edge.
        bitmap?.let { Image(it, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
    }
}

/**
 * This is the same cover TrackRow draws, with an 8 dp corner, taking its seed, artwork file and
 * audio source from the track. The size comes only from the caller's modifier.
 */
@Composable
fun CoverArt(track: Track, modifier: Modifier = Modifier) =
    AlbumArtwork(track.artworkSeed, modifier, 8.dp, track.artworkPath, track.sourceUri)

/**
 * One library track: cover, title and artist, favourite, and a menu to play it next, change its
 * playlists or delete it. In multi-select mode a checkbox replaces the menu.
 */
@Composable
fun TrackRow(
    track: Track,
    modifier: Modifier = Modifier,
    isCurrentTrack: Boolean = false,
    isPlaying: Boolean = false,
    userPlaylists: List<Playlist> = emptyList(),
    onPlaylistMembershipChange: ((Track, Playlist, Boolean) -> Unit)? = null,
    onDelete: ((Track) -> Unit)? = null,
    onToggleFavorite: ((Track) -> Unit)? = null,
    trackIndex: Int? = null,
    isMultiSelectMode: Boolean = false,
    isSelected: Boolean = false,
    onToggleSelect: () -> Unit = {},
    onPlayNext: ((Track) -> Unit)? = null,
    trailing: @Composable RowScope.() -> Unit = {},
    onClick: () -> Unit,
) {
    // This flag controls whether this row's dropdown is expanded. It is set by the menu button and
    // cleared by dismissal or by any item.
    var menu by remember { mutableStateOf(false) }
    // This flag shows TrackPlaylistDialog below the Row. Only the menu's playlist item sets it,
    // and only the dialog's onDismiss clears it.
    var playlistDialog by remember { mutableStateOf(false) }
    // Modifier order matters here. Clipping before the background rounds the current-track
    // highlight, clipping before clickable rounds the ripple, and padding last keeps the padded
    // area clickable. Rows that are not current get a fully transparent canvas colour.
    Row(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (isCurrentTrack) ResonanceColors.primarySoft else ResonanceColors.canvas.copy(alpha = 0f))
            .clickable { if (isMultiSelectMode) onToggleSelect() else onClick() }
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The optional position number takes a fixed 28 dp width, so titles line up whether the
        // number has one digit or three. A null index adds nothing and keeps no space.
        trackIndex?.let { Text("$it", Modifier.width(28.dp), color = ResonanceColors.muted, style = MaterialTheme.typography.bodySmall) }
        AlbumArtwork(track.artworkSeed, Modifier.size(44.dp), 8.dp, track.artworkPath, track.sourceUri)
        // A weight of 1 gives the text column all the width left after the fixed-size items. Long
        // titles therefore ellipsize instead of pushing the duration and buttons off the row.
        Column(Modifier.weight(1f)) {
            Text(
                track.title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall,
                color = if (isCurrentTrack) ResonanceColors.primary else ResonanceColors.textPrimary,
            )
            // Artist and album share one line, joined by a middle dot, and are cut with an
            // ellipsis.
            Text(
                "${track.artist} · ${track.album}", maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall, color = ResonanceColors.muted,
            )
        }
        // The equalizer mark appears only on the current track; isPlaying alone never shows it.
        if (isCurrentTrack) NowPlayingIndicator(isPlaying)
        Text(track.durationText, style = MaterialTheme.typography.bodySmall, color = ResonanceColors.muted)
        // The caller's slot runs in RowScope, so it can use weight or align. It sits after the
        // duration and before the checkbox or action buttons.
        trailing()
        // In multi-select mode the checkbox is the row's last child. return@Row leaves the row
        // lambda early, so the favourite button and menu are not composed. The row click and the
        // checkbox both call onToggleSelect.
        if (isMultiSelectMode) {
            Checkbox(checked = isSelected, onCheckedChange = { onToggleSelect() })
            return@Row
        }
        // The heart appears only when a toggle callback is given. Its icon, label and tint all
        // read track.isFavorite, so the row shows the new state only once the caller passes an
        // updated track.
        onToggleFavorite?.let { toggle ->
            IconButton({ toggle(track) }) {
                Icon(
                    if (track.isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                    contentDescription = if (track.isFavorite) "取消收藏" else "收藏",
                    tint = if (track.isFavorite) ResonanceColors.primary else ResonanceColors.muted,
                )
            }
        }
        // The menu button exists only if at least one of the three actions does. Each item inside
        // appears only for its own callback.
        if (onPlayNext != null || onPlaylistMembershipChange != null || onDelete != null) {
            // The Box anchors the DropdownMenu to the button's position.
            Box {
                // On the current track, the button also carries the tutorial target for the track
                // menu, so the tutorial highlight lands on the playing row's menu.
                IconButton({ menu = true }, if (isCurrentTrack) Modifier.tutorialTarget(TutorialTarget.TrackMenu) else Modifier) { Icon(Icons.Default.MoreVert, contentDescription = "更多操作") }
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    // Every item closes the menu before running its action, so the dropdown never
                    // stays open over what the action changes.
                    onPlayNext?.let { DropdownMenuItem(text = { Text("下一首播放") }, leadingIcon = { PlayNextIcon() }, onClick = { menu = false; it(track) }) }
                    // The playlist item does not call onPlaylistMembershipChange itself. It only
                    // swaps the menu flag for the dialog flag.
                    if (onPlaylistMembershipChange != null) {
                        DropdownMenuItem(
                            text = { Text("添加到歌单") },
                            leadingIcon = { Icon(Icons.AutoMirrored.Filled.PlaylistAdd, null) },
                            onClick = { menu = false; playlistDialog = true },
                        )
                    }
                    // The track is handed to onDelete at once.
                    onDelete?.let { DropdownMenuItem(text = { Text("删除") }, leadingIcon = { Icon(Icons.Default.Delete, null) }, onClick = { menu = false; it(track) }) }
                }
            }
        }
    }
    // The dialog needs both the flag and a non-null callback. Passing null after the flag was set
    // hides it without resetting the flag.
    if (playlistDialog && onPlaylistMembershipChange != null) {
        // The dialog reports a playlist id, which is mapped back to the Playlist in userPlaylists.
        // An id missing from that list is dropped without a call. onCreatePlaylist is null when
        // LocalMusicFeatures provides no controller; otherwise it launches saveTrackToPlaylist
        // with the typed name.
        TrackPlaylistDialog(
            track = track,
            playlists = userPlaylists,
            onDismiss = { playlistDialog = false },
            onMembershipChange = { changed, playlistId, include ->
                userPlaylists.firstOrNull { it.id == playlistId }?.let { onPlaylistMembershipChange(changed, it, include) }
            },
            onCreatePlaylist = LocalMusicFeatures.current?.let { f -> { name: String -> f.launch { f.saveTrackToPlaylist(track, name) } } },
        )
    }
}

/** The equalizer mark beside the playing track; dimmed while paused. */
@Composable
fun NowPlayingIndicator(playing: Boolean) =
    Icon(Icons.Default.GraphicEq, contentDescription = if (playing) "正在播放" else "已暂停", tint = if (playing) ResonanceColors.primary else ResonanceColors.muted)

/**
 * The menu's play-next item also uses this icon as its leading icon.
 */
@Composable
fun PlayNextIcon() = Icon(Icons.AutoMirrored.Filled.QueueMusic, contentDescription = "下一首播放")

/**
 * These small helpers pair each queue-control icon with its spoken label, so every caller uses the
 * same wording.
 */
@Composable
fun RemoveFromQueueIcon() = Icon(Icons.Default.Close, contentDescription = "移出队列")

@Composable
fun MoveUpIcon() = Icon(Icons.Default.KeyboardArrowUp, contentDescription = "上移")

@Composable
fun MoveDownIcon() = Icon(Icons.Default.KeyboardArrowDown, contentDescription = "下移")

/** A playlist tile: cover, name and a short line under it. */
@Composable
fun PlaylistCard(title: String, subtitle: String, seed: Int, onClick: () -> Unit, artworkPath: String? = null) {
    // Clipping before clickable rounds the ripple, and padding after clickable keeps the padded
    // edge clickable.
    Column(Modifier.clip(RoundedCornerShape(14.dp)).clickable(onClick = onClick).padding(6.dp)) {
        // No sourceUri is passed, so a playlist cover is only its artwork file or the generated
        // sleeve, never a picture embedded in audio.
        AlbumArtwork(seed, Modifier.fillMaxWidth().padding(bottom = 6.dp).size(150.dp), 14.dp, artworkPath)
        Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall, color = ResonanceColors.textPrimary)
        // The subtitle is limited to one line without an ellipsis, so longer text is cut off at
        // the edge.
        Text(subtitle, maxLines = 1, style = MaterialTheme.typography.bodySmall, color = ResonanceColors.muted)
    }
}

/** The empty state of a list: an icon, a title and what to do next. */
@Composable
fun ResonanceEmpty(icon: ImageVector, title: String, message: String) {
    Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The icon has no content description because the title beside it carries the meaning.
        Icon(icon, contentDescription = null, tint = ResonanceColors.muted, modifier = Modifier.size(40.dp))
        Text(title, style = MaterialTheme.typography.titleMedium, color = ResonanceColors.textPrimary)
        Text(message, style = MaterialTheme.typography.bodyMedium, color = ResonanceColors.muted)
    }
}

/** Points an empty library at the import page. */
@Composable
fun AskResonanceBanner(onClick: () -> Unit) {
    // The full-width Row exists only to centre the button horizontally.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
        // TextButton lays its content out in a row, so the icon and label sit side by side, 6 dp
        // apart through the label's start padding.
        TextButton(onClick) {
            Icon(Icons.Default.MusicNote, contentDescription = null)
            Text("去导入音乐", Modifier.padding(start = 6.dp))
        }
    }
}

/** The expanding player's frame: a rounded rectangle of the given size and corner. */
class PlayerClip(private val width: Float, private val height: Float, private val corner: Float) : Shape {
    /**
     * The outline ignores the size, direction and density Compose passes in. It is always the
     * constructor's width and height in pixels from the top-left corner, with one corner radius
     * for both axes. Callers that animate the frame must therefore build a new PlayerClip for each
     * size.
     */
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline =
        Outline.Rounded(RoundRect(0f, 0f, width, height, androidx.compose.ui.geometry.CornerRadius(corner)))
}
