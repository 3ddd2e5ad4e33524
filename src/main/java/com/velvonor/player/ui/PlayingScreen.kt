/*
 * Builds the playback UI: a compact bar shown under pages, and the full player with cover, lyrics
 * and queue tabs. Both read a PlayerState snapshot for display. Playback changes go to
 * PlaybackStateStore, by copying the snapshot into playback.state or calling its setters, while
 * queue moves go to PlaybackSession. Sliders update state on every change but seek or save only
 * when the drag ends. The lyrics follow the playback position, and scrolling them by hand turns on
 * a browsing mode that stops auto-follow.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.dp
import com.velvonor.player.ClearQueueHandler
import com.velvonor.player.application.PlaybackSession
import com.velvonor.player.data.PlaybackModeWriter
import com.velvonor.player.design.LocalAppForeground
import com.velvonor.player.design.LocalReducedMotion
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.design.ResonanceTheme
import com.velvonor.player.design.immersivePlayerColors
import com.velvonor.player.model.AudioEffectPreset
import com.velvonor.player.model.LyricsUiState
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.RepeatMode
import com.velvonor.player.model.SleepTimerOption
import com.velvonor.player.model.ThemeMode
import com.velvonor.player.model.Track
import com.velvonor.player.tutorial.TutorialTarget
import com.velvonor.player.model.durationTextToSeconds
import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.platform.ResonanceBackHandler
import com.velvonor.player.playback.PlaybackStateStore
import com.velvonor.player.saveGlobalVolume
import com.velvonor.player.saveTrackGain
import com.velvonor.player.setAutoLoudness
import com.velvonor.player.SaveAudioPresetAction
import com.velvonor.player.SaveLyricOffset
import com.velvonor.player.application.LyricsSession
import com.velvonor.player.loadLyrics
import kotlinx.coroutines.launch

/**
 * Formats whole seconds as m:ss without wrapping into hours, so 65 gives 1:05 and 3725 gives
 * 62:05.
 */
private fun clock(seconds: Int) = "%d:%02d".format(seconds / 60, seconds % 60)

/** The bar under every page: the playing track, play/pause and next, opening the player on click. */
@Composable
fun MiniPlayerBar(player: PlayerState, playback: PlaybackStateStore, session: PlaybackSession, onOpen: () -> Unit) {
    // With no current track the bar draws nothing at all rather than an empty placeholder.
    val track = player.currentTrack ?: return
    // The modifier order matters. The background comes before the padding, so it fills the padded
    // area, and clickable also comes before the padding, so that area is tappable too.
    Row(
        Modifier.fillMaxWidth().background(ResonanceColors.canvasElevated).playerExpansionSource().tutorialTarget(TutorialTarget.MiniPlayer).clickable(onClick = onOpen).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        AlbumArtwork(track.artworkSeed, Modifier.size(44.dp).playerExpansionSource(artwork = true), 8.dp, track.artworkPath, track.sourceUri)
        Column(Modifier.weight(1f)) {
            Text(track.title, style = MaterialTheme.typography.titleSmall, color = ResonanceColors.textPrimary, maxLines = 1)
            Text(track.artist, style = MaterialTheme.typography.bodySmall, color = ResonanceColors.muted, maxLines = 1)
        }
        // Toggles by requesting the opposite of the snapshot's isPlaying. The icon is read from
        // player.isPlaying, so it changes only when a new snapshot arrives.
        IconButton({ playback.requestPlaying(!player.isPlaying) }) {
            Icon(if (player.isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow, contentDescription = if (player.isPlaying) "暂停" else "播放")
        }
        // Steps one track forward, the same call the full player's next button makes.
        IconButton({ session.moveInQueue(1) }) { Icon(Icons.Default.SkipNext, contentDescription = "下一首") }
    }
}

/**
 * The open player: cover, lyrics and queue panes beside the controls for position, mode, volume,
 * per-track gain, auto loudness, effect preset, speed and the sleep timer.
 */
@Composable
internal fun PlayingScreen(
    player: PlayerState,
    playback: PlaybackStateStore,
    session: PlaybackSession,
    queue: List<Track>,
    features: MusicFeatureController,
    services: PlatformServices,
    activePlaylistId: MutableState<String?>,
    modeWriter: PlaybackModeWriter,
    lyricSession: LyricsSession,
    onClose: () -> Unit,
) {
    // The sliders, the switch and the preset picker launch their save calls in this scope. Because
    // it is tied to this composition, those launches are cancelled if the screen leaves.
    val scope = rememberCoroutineScope()
    // The pane is held only in remember, so opening the player again starts on Cover.
    var pane by remember { mutableStateOf(PlayerPane.Cover) }
    val tutorial = LocalTutorial.current
    // Re-runs when the pane or the tutorial step changes, so a step that begins after the pane was
    // opened still gets the view reported.
    LaunchedEffect(pane, tutorial?.step) { reportPaneViewed(pane, tutorial) }
    val track = player.currentTrack
    val colors = immersivePlayerColors
    // Duration in whole seconds, parsed from the display text. It is 0 with no track, which makes
    // both clocks read 0:00 and the estimated lyric position 0.
    val duration = track?.let { durationTextToSeconds(it.durationText) } ?: 0
    ResonanceBackHandler(enabled = true, onBack = onClose)
    // The open player always draws on the immersive (dark) palette, whatever the app's theme.
    ResonanceTheme(ThemeMode.Dark, LocalReducedMotion.current, LocalAppForeground.current) {
    Column(Modifier.fillMaxSize().background(colors.canvas).padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClose) { Icon(Icons.Default.ExpandMore, contentDescription = "收起播放器", tint = colors.textPrimary) }
            // The title takes all remaining width, which pushes the artist and the favourite
            // button to the right edge.
            Text(track?.title ?: "未在播放", style = MaterialTheme.typography.titleLarge, color = colors.textPrimary, modifier = Modifier.weight(1f))
            Text(track?.artist.orEmpty(), color = colors.muted)
            track?.let {
                // The button is disabled once the track is a favourite, so it can only add a
                // favourite, never remove one.
                IconButton({ features.favorite(it) }, Modifier.tutorialTarget(TutorialTarget.PlayerFavorite), enabled = !it.isFavorite) {
                    Icon(if (it.isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder, contentDescription = "收藏", tint = colors.primary)
                }
            }
        }
        // The selected index is the enum ordinal, so the tab order must match PlayerPane's
        // declaration order.
        TabRow(selectedTabIndex = pane.ordinal) {
            PlayerPane.entries.forEach { entry ->
                val target = when (entry) { PlayerPane.Lyrics -> TutorialTarget.PlayerLyrics; PlayerPane.Queue -> TutorialTarget.PlayerQueue; else -> null }
                // Only the lyrics and queue tabs carry a tutorial target; the cover tab gets a
                // plain Modifier.
                Tab(selected = pane == entry, onClick = { pane = entry }, target?.let { Modifier.tutorialTarget(it) } ?: Modifier, text = { Text(entry.label) }, icon = { Icon(entry.icon, null) })
            }
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when (pane) {
                // With no track the cover pane stays empty, including the two cover buttons.
                PlayerPane.Cover -> track?.let {
                    AlbumArtwork(it.artworkSeed, Modifier.fillMaxHeight().aspectRatio(1f).align(Alignment.Center).playerExpansionArtwork(), 24.dp, it.artworkPath, it.sourceUri)
                    Row(Modifier.align(Alignment.BottomEnd), verticalAlignment = Alignment.CenterVertically) {
                        Text(features.message, color = ResonanceColors.muted, style = MaterialTheme.typography.bodySmall)
                        // Both cover actions run through features.launch with the track captured
                        // at click time.
                        TextButton({ features.launch { matchCoverAndReload(features, it) } }) { Text("匹配封面") }
                        TextButton({ features.launch { chooseAndSetCover(features, it) } }) { Text("自选封面") }
                    }
                }
                PlayerPane.Lyrics -> Column {
                    // The tools appear only when there is a track. The lyrics pane is always drawn
                    // and shows its own state message; clicking a timed line seeks by a fraction
                    // of the track.
                    track?.let { LyricsTools(it, features, services, lyricSession, playback.state) }
                    LyricsPane(player, features, duration) { fraction -> services.seekTo(fraction) }
                }
                PlayerPane.Queue -> {
                    // The list state is remembered inside this branch, so leaving the queue tab
                    // drops the scroll position.
                    val queueState = rememberLazyListState()
                    val reducedMotion = LocalReducedMotion.current
                    // The list's first row is 清空, so the playing track sits one row below its queue index.
                    val current = queue.indexOfFirst { it.id == track?.id } + 1
                    // When the track is not in the queue, indexOfFirst returns -1 and current
                    // becomes 0, so the list scrolls to the top row. Keyed on current, it scrolls
                    // again only when the playing track's row changes.
                    LaunchedEffect(current) { scrollQueueToCurrent(reducedMotion, queueState, current) }
                    LazyColumn(state = queueState, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    item { TextButton(ClearQueueHandler(session)) { Text("清空") } }
                    // Rows are keyed by track id so a moved track keeps its row state. The index
                    // passed on is the queue index, not the list row.
                    itemsIndexed(queue, key = { _, item -> item.id }) { index, item ->
                        QueuePaneItem(
                            item, index, track?.id, { session.startTrack(it, queue) }, { session.playNext(it) },
                            { session.removeFromQueue(it) }, { from, to -> session.moveTrackInQueue(from, to) }, queue,
                        )
                    }
                    }
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Elapsed time is progress times duration, truncated: progress 0.5 of a 245 s track
            // gives 122 s, shown as 2:02.
            Text(clock((player.progress * duration).toInt()), color = colors.muted)
            // While dragging, only progress in playback.state changes. The seek happens once, on
            // release, and reads the store's latest value because the captured player snapshot can
            // be stale by then.
            Slider(player.progress, { playback.state.value = player.copy(progress = it) }, Modifier.weight(1f), onValueChangeFinished = { services.seekTo(playback.state.value.progress) })
            Text(clock(duration), color = colors.muted)
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            IconButton({
                val next = !player.shuffleEnabled
                playback.state.value = player.copy(shuffleEnabled = next)
                // The repeat mode is saved unchanged alongside the new shuffle flag, since the
                // writer takes both values together.
                modeWriter.save(next, player.repeatMode)
            }) { Icon(Icons.Default.Shuffle, contentDescription = "随机播放", tint = if (player.shuffleEnabled) colors.primary else colors.muted) }
            IconButton({ session.moveInQueue(-1) }) { Icon(Icons.Default.SkipPrevious, contentDescription = "上一首", tint = colors.textPrimary) }
            IconButton({ playback.requestPlaying(!player.isPlaying) }, Modifier.size(56.dp)) {
                Icon(if (player.isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow, contentDescription = if (player.isPlaying) "暂停" else "播放", tint = colors.textPrimary)
            }
            IconButton({ session.moveInQueue(1) }) { Icon(Icons.Default.SkipNext, contentDescription = "下一首", tint = colors.textPrimary) }
            IconButton({
                // Cycles RepeatMode in declaration order, wrapping from the last entry back to the
                // first through the modulo.
                val next = RepeatMode.entries[(player.repeatMode.ordinal + 1) % RepeatMode.entries.size]
                playback.state.value = player.copy(repeatMode = next)
                modeWriter.save(player.shuffleEnabled, next)
            }) {
                // Only One gets the single-repeat icon; Off is told apart only by its muted tint.
                Icon(
                    if (player.repeatMode == RepeatMode.One) Icons.Default.RepeatOne else Icons.Default.Repeat,
                    contentDescription = "循环：${player.repeatMode}", tint = if (player.repeatMode == RepeatMode.Off) colors.muted else colors.primary,
                )
            }
            Text("音量", color = colors.muted, modifier = Modifier.padding(start = 16.dp))
            // Volume applies live through setVolume, but is saved only when the drag ends, using
            // the store's value rather than the snapshot's.
            Slider(player.volume, { playback.setVolume(it) }, Modifier.width(140.dp), onValueChangeFinished = { scope.launch { saveGlobalVolume(services, playback.state.value.volume) } })
            Text("增益 ${"%.1f".format(player.gain)} dB", color = colors.muted)
            // Gain spans -12 to +12 dB and is saved against the current track id, which is null
            // when no track is playing.
            Slider(player.gain, { playback.setGain(it) }, Modifier.width(140.dp), valueRange = -12f..12f, onValueChangeFinished = {
                scope.launch { saveTrackGain(track?.id, services, playback.state.value.gain) }
            })
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("自动响度", color = colors.muted)
            // The switch state is copied into the store first, so the toggle flips at once.
            // setAutoLoudness then runs in the scope with the store and the active playlist.
            Switch(player.autoLoudnessEnabled, { next ->
                playback.state.value = player.copy(autoLoudnessEnabled = next)
                scope.launch { setAutoLoudness(services, next, playback, activePlaylistId) }
            })
            // The preset is applied through the store's setter and then saved through
            // SaveAudioPresetAction.
            Choice("音效：${player.audioEffectPreset.displayName}", AudioEffectPreset.entries, { it.displayName }) { preset ->
                playback.setAudioEffectPreset(preset)
                scope.launch { SaveAudioPresetAction(services, preset)() }
            }
            // Speed is set by copying it into playback.state; the choices are fixed steps from
            // 0.5x to 2x.
            Choice("倍速 ${player.playbackSpeed}x", listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f), { "${it}x" }) { speed ->
                playback.state.value = player.copy(playbackSpeed = speed)
            }
            // The remaining time is appended only while sleepRemainingSeconds is set, so 90 s
            // shows as 1:30. The picked option goes straight to services.
            Choice(
                "睡眠定时：${player.sleepTimerOption.label}" + (player.sleepRemainingSeconds?.let { " · ${clock(it)}" } ?: ""),
                SleepTimerOption.entries, { it.label },
            ) { services.setSleepTimer(it) }
            FilterChip(features.settings.floatingLyrics, { features.toggleFloatingLyrics() }, label = { Text("桌面歌词") })
        }
    }
    }
}

/**
 * A button that opens a dropdown of options, each labelled by name. Picking an option closes the
 * menu before calling onPick, and dismissing only closes it. Each call site keeps its own open
 * flag.
 */
@Composable
private fun <T> Choice(label: String, options: List<T>, name: (T) -> String, onPick: (T) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        OutlinedButton({ open = true }) { Text(label) }
        DropdownMenu(open, { open = false }) {
            options.forEach { option -> DropdownMenuItem(text = { Text(name(option)) }, onClick = { open = false; onPick(option) }) }
        }
    }
}

/** The lyrics of the playing track, following playback; a timed line seeks there when clicked. */
@Composable
private fun LyricsPane(player: PlayerState, features: MusicFeatureController, durationSeconds: Int, onSeek: (Float) -> Unit) {
    // Prefers the player's exact position and otherwise estimates it from progress: 0.25 of a 200
    // s track gives 50 000 ms.
    val positionMs = player.positionMs ?: (player.progress * durationSeconds * 1000).toLong()
    when (val state = features.lyrics) {
        is LyricsUiState.Ready -> {
            val lyrics = features.translatedLyrics(state.lyrics) ?: state.lyrics
            // The active line is the last timed line at or before position plus offsetMs, so a
            // positive offset lights lines earlier. With position 10 000, offset 500 and
            // timestamps 9 000 and 10 400, index 1 is active. Untimed lines are skipped, and the
            // result is -1 when no line qualifies.
            val active = lyrics.lines.indexOfLast { line -> line.timestampMs != null && line.timestampMs <= positionMs + lyrics.offsetMs }
            val listState = rememberLyricListState(lyrics.trackId, lyrics.lines, active)
            // browsing and follow are shared by FollowLyric, the row content and the scroll
            // helpers, so they are remembered here rather than inside any one of them.
            val browsing = remember { mutableStateOf(false) }
            val follow = remember { mutableStateOf(0) }
            // Auto-follow runs only for synchronized lyrics and never while the user is browsing.
            FollowLyric(listState, active, lyrics.synchronized && !browsing.value, false, lyrics.lines.size, follow.value)
            val scrolled = remember { mutableStateOf(0) }
            val dragged = listState.interactionSource.collectIsDraggedAsState()
            LaunchedEffect(dragged.value) { lyricsDragBrowse(dragged, browsing) }
            // Restarts whenever browsing, dragging, scroll-in-progress or the nested-scroll
            // counter changes, so auto-resume is checked again after every scroll.
            LaunchedEffect(browsing.value, dragged.value, listState.isScrollInProgress, scrolled.value) { lyricsAutoResumeBrowse(listState, browsing, dragged) }
            GeneratedLyricsPreview(features, positionMs)
            val row = LyricsItemContent(
                lyrics.lines, active, lyrics, true, MaterialTheme.typography.titleLarge, MaterialTheme.typography.bodyMedium,
                browsing, follow, onSeek, durationSeconds * 1000L,
            )
            // The nested-scroll connection is remembered once and writes to the same browsing and
            // scrolled states that the effects above watch.
            LazyColumn(state = listState, modifier = Modifier.fillMaxSize().nestedScroll(remember { BrowsingNestedScrollConnection(browsing, scrolled) })) { items(lyrics.lines.size) { row(this, it) } }
        }
        is LyricsUiState.Unavailable -> {
            Text(state.message, color = ResonanceColors.muted, modifier = Modifier.padding(24.dp))
            GeneratedLyricsPreview(features, positionMs)
        }
        LyricsUiState.Loading -> Text("正在查找歌词…", color = ResonanceColors.muted, modifier = Modifier.padding(24.dp))
        LyricsUiState.Idle -> Text("暂无歌词", color = ResonanceColors.muted, modifier = Modifier.padding(24.dp))
    }
}

/** The generated timed lyrics of the playing track, if any, following playback. */
@Composable
private fun GeneratedLyricsPreview(features: MusicFeatureController, positionMs: Long) {
    // Draws nothing without generated lyrics. Its active line follows the same rule as the main
    // lyrics, using the generated set's own offset.
    val generated = features.generatedLyrics ?: return
    val active = generated.lines.indexOfLast { it.timestampMs != null && it.timestampMs <= positionMs + generated.offsetMs }
    SyncedLyricsPreview(generated, active, features.settings.lyricDisplay, stage = false, compact = false)
}

/**
 * Above the lyrics: the timing offset (saved per track), translation, generated timed lyrics,
 * writing the lyrics into the audio file and the folder of the user's own LRC files.
 */
@Composable
private fun LyricsTools(
    track: Track,
    features: MusicFeatureController,
    services: PlatformServices,
    lyricSession: LyricsSession,
    playerState: MutableState<PlayerState>,
) {
    val scope = rememberCoroutineScope()
    // Remembered per track id, so the note clears when the track changes.
    var note by remember(track.id) { mutableStateOf("") }
    // Only Ready lyrics for this same track count. Lyrics still held for a previous track give
    // null, which hides the source, offset, translate and write buttons.
    val current = (features.lyrics as? LyricsUiState.Ready)?.lyrics?.takeIf { it.trackId == track.id }
    // Does nothing when current is null. Otherwise it saves the shifted offset, with the delta in
    // ms: +500 lights lines half a second earlier.
    val offset: (Long) -> Unit = { delta -> current?.let { scope.launch { SaveLyricOffset(services, track, it, delta, lyricSession, features, playerState)() } } }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        current?.let { Text(it.sourceName + if (it.cached) "（缓存）" else "", color = ResonanceColors.muted, style = MaterialTheme.typography.bodySmall) }
        if (current?.synchronized == true) {
            TextButton({ offset(500) }) { Text("提前 0.5 秒") }
            // Shown signed to one decimal, so offsetMs 1500 reads +1.5.
            Text("校准 %+.1f 秒".format(current.offsetMs / 1000f), color = ResonanceColors.muted)
            TextButton({ offset(-500) }) { Text("延后 0.5 秒") }
        }
        if (current != null) {
            OutlinedButton({ scope.launch { TranslateAction(features)() } }, enabled = !features.translating) {
                Text(if (features.translating) "翻译中…" else "翻译")
            }
            OutlinedButton({
                // Success is reported only for an explicit true; false and null both show the
                // failure text.
                scope.launch { note = if (services.embedLyricsToAudioFile(track, current) == true) "歌词已写入音频文件" else "这个音频文件无法写入歌词" }
            }) { Text("写入音频文件") }
        }
        // Disabled while either kind of lyrics generation is running.
        OutlinedButton({ scope.launch { GenerateTextLyricsAction(features)() } }, enabled = !features.generatingTextLyrics && !features.generatingLyrics) {
            Text(if (features.generatingTextLyrics) "正在生成…" else "生成同步歌词")
        }
        TextButton({
            scope.launch {
                // When chooseLyricsFolder returns null, nothing is saved or reloaded. After
                // saving, the lyrics for this track are loaded again so the new folder is
                // searched.
                services.chooseLyricsFolder()?.let { folder ->
                    services.saveCustomLyricsFolder(folder)
                    note = "歌词目录已保存"
                    loadLyrics(lyricSession, track)
                }
            }
        }) { Text("歌词目录") }
    }
    // Joins whichever of the four messages are non-blank; when all are blank, no text is drawn.
    listOf(note, features.translationError, features.textLyricsError, features.message).filter { it.isNotBlank() }.takeIf { it.isNotEmpty() }?.let {
        Text(it.joinToString(" · "), color = ResonanceColors.muted, style = MaterialTheme.typography.bodySmall)
    }
}
