/*
 * Desktop PlatformServices built on a JSON library store, a preferences properties file, a
 * credential vault and a player that plays one track at a time. Player callbacks feed shared flows
 * the app collects, while the queue, shuffle and repeat stay with the app, which calls play per
 * track. Imports, exports and file dialogs run on the IO dispatcher; an import publishes
 * importProgress while it runs and stores its ImportControl so cancelImport can reach it. Each
 * preference read or write parses the whole file under a lock on its path, and close releases
 * player, preview, timer and statistics before cancelling the scope.
 */
package com.velvonor.player.platform

import com.velvonor.player.audio.DesktopLoudnessAnalyzer
import com.velvonor.player.audio.DesktopPcmPlayer
import com.velvonor.player.audio.DesktopPlaybackEvent
import com.velvonor.player.audio.LoudnessAnalysis
import com.velvonor.player.enrich.MetadataEnricher
import com.velvonor.player.enrich.batchEnrichTracks
import com.velvonor.player.features.DesktopCredentialVault
import com.velvonor.player.features.DesktopMusicAccess
import com.velvonor.player.features.JvmMusicAssistant
import com.velvonor.player.features.MusicJsonStore
import com.velvonor.player.features.TutorialProgressCodec
import com.velvonor.player.io.AtomicPropertiesFile
import com.velvonor.player.io.ImportControl
import com.velvonor.player.lyrics.LrclibLyricsRepository
import com.velvonor.player.lyrics.LyricOffsetStore
import com.velvonor.player.media.Mp3Import
import com.velvonor.player.model.AiConnection
import com.velvonor.player.model.AiImage
import com.velvonor.player.model.AiProvider
import com.velvonor.player.model.AllListeningStats
import com.velvonor.player.model.AppearancePreferences
import com.velvonor.player.model.AudioEffectPreset
import com.velvonor.player.model.AudioRelinkCandidate
import com.velvonor.player.model.AudioRelinkMatch
import com.velvonor.player.model.BatchEnrichOptions
import com.velvonor.player.model.BatchEnrichProgress
import com.velvonor.player.model.BatchEnrichReport
import com.velvonor.player.model.DeepSeekConfig
import com.velvonor.player.model.DeepSeekTestResult
import com.velvonor.player.model.DeleteTrackReport
import com.velvonor.player.model.ExportedPackage
import com.velvonor.player.model.ImportProgress
import com.velvonor.player.model.ImportReport
import com.velvonor.player.model.ListeningStatsSnapshot
import com.velvonor.player.model.Lyrics
import com.velvonor.player.model.LyricsFetchResult
import com.velvonor.player.model.PlaybackModePreference
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.RepeatMode
import com.velvonor.player.model.SleepTimerOption
import com.velvonor.player.model.SleepTimerState
import com.velvonor.player.model.SyncReport
import com.velvonor.player.model.ThemeMode
import com.velvonor.player.model.Track
import com.velvonor.player.model.TrackListeningStats
import com.velvonor.player.model.VideoImportRequest
import com.velvonor.player.model.WeatherLocation
import com.velvonor.player.model.WeatherPalette
import com.velvonor.player.model.WeatherSnapshot
import com.velvonor.player.model.prepareAudioRelinkUpdates
import com.velvonor.player.model.syncPackageFileName
import com.velvonor.player.model.uniqueSyncPackageFileName
import com.velvonor.player.playback.ListeningStatsRepository
import com.velvonor.player.playback.NativePlaybackState
import com.velvonor.player.playback.PlaybackSleepTimer
import com.velvonor.player.playback.PlaybackSnapshot
import com.velvonor.player.playback.PlaybackSnapshotCodec
import com.velvonor.player.sync.PlainSyncPackage
import com.velvonor.player.tutorial.TutorialProgress
import com.velvonor.player.platform.batchDeleteTracks as deleteEachTrack
import java.awt.Desktop
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import javax.swing.JFileChooser
import javax.swing.SwingUtilities
import javax.swing.filechooser.FileFilter
import javax.swing.filechooser.FileNameExtensionFilter
import kotlin.io.path.extension
import kotlin.io.path.nameWithoutExtension
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The desktop's platform layer: every job reaches the machine through here. All data lives in
 * appDirectory (see [DesktopLibraryStore.defaultDirectory]); preferences are one properties file.
 */
class DesktopPlatformServices(
    appDirectory: Path = DesktopLibraryStore.defaultDirectory(),
) : PlatformServices {
    /**
     * The store's artwork and managed music folders are shared below with the scanner, the
     * assistant and the import paths.
     */
    val library = DesktopLibraryStore(appDirectory)
    /**
     * Taken per app directory and handed back by the same directory in close.
     */
    val listeningStatsRepository = ListeningStatsRepository.get(appDirectory)
    /**
     * Turns files and folders into tracks; it is given the store's artwork and managed music
     * folders.
     */
    private val scanner = DesktopMusicScanner(library.artworkDirectory, library.managedMusicDirectory)
    /**
     * Used both by the lyrics lookup in batch enrichment and by LyricOffsetStore for saved
     * offsets.
     */
    private val lyricsDirectory = appDirectory.resolve("lyrics-cache")
    /**
     * Every preference goes through preference and setPreference, which lock on this Path object.
     */
    private val preferencesFile = appDirectory.resolve("preferences.properties")
    /**
     * Encrypts the DeepSeek key here and the assistant's keys through the encrypt and decrypt it
     * is given.
     */
    private val vault = DesktopCredentialVault(appDirectory)
    private val loudness = DesktopLoudnessAnalyzer()
    /**
     * The SupervisorJob keeps one failed child from cancelling the others; the sleep timer runs in
     * this scope, and close cancels it last.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Whether the window is shown and active; the window's listeners set it. */
    override val foreground = MutableStateFlow(true)

    /** The window the file dialogs open over; null puts them in the middle of the screen. */
    @Volatile
    var fileDialogOwner: java.awt.Window? = null

    /**
     * The spare buffer lets player callbacks use tryEmit without suspending; with no collector the
     * value is dropped, and with a full buffer tryEmit returns false.
     */
    private val ended = MutableSharedFlow<Unit>(extraBufferCapacity = 16)
    /**
     * Only the newest position matters, so one slot with DROP_OLDEST means tryEmit never fails and
     * a slow collector just skips stale values.
     */
    private val progress = MutableSharedFlow<Float>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    private val playing = MutableSharedFlow<Boolean>(extraBufferCapacity = 16)
    private val buffering = MutableSharedFlow<Boolean>(extraBufferCapacity = 16)
    private val activeTracks = MutableSharedFlow<String>(extraBufferCapacity = 16)
    private val issues = MutableSharedFlow<PlaybackIssue>(extraBufferCapacity = 16)
    /**
     * Mirrors the last value given to setVocalSuppression; it is not saved to preferences.
     */
    private val vocalSuppression = MutableStateFlow(false)
    private val audioEffectPreset = MutableStateFlow(AudioEffectPreset.Off)
    /**
     * Eight waiting requests at most; requestMusicImport reports false once they are all taken.
     */
    private val imports = MutableSharedFlow<List<String>>(extraBufferCapacity = 8)
    /**
     * Null whenever no import is running; importMusicPaths clears it in a finally block.
     */
    override val importProgress = MutableStateFlow<ImportProgress?>(null)
    /**
     * Replaced by each import, so cancelImport only reaches the most recent one.
     */
    @Volatile
    private var importControl = ImportControl()
    /**
     * A second player for previews, kept apart from the main player so previewing does not replace
     * its track.
     */
    @Volatile
    private var preview: DesktopPcmPlayer? = null

    /**
     * Declared before the player, whose onEnded asks it whether to stop; on expiry it pauses and
     * also tells collectors of playing that playback stopped.
     */
    private val sleepTimerControl: PlaybackSleepTimer = PlaybackSleepTimer(scope, onExpire = { setPlaying(false); playing.tryEmit(false) })

    /**
     * Each callback only forwards to a flow, so the player never waits on the app; played time is
     * recorded through the statistics recorder.
     */
    private val player: DesktopAudioPlayer = DesktopAudioPlayer(
        // When the sleep timer stops at the end of this track, the queue does not move on.
        onEnded = { if (!sleepTimerControl.trackEnded()) ended.tryEmit(Unit) },
        onProgress = { progress.tryEmit(it) },
        onPlayingChanged = { playing.tryEmit(it) },
        onBufferingChanged = { buffering.tryEmit(it) },
        onError = { issues.tryEmit(it) },
        stats = listeningStatsRepository.recorder(),
    )

    /**
     * stopTrack pauses the player only when the given id is the current track, so deleting some
     * other track leaves playback alone.
     */
    private val musicAccess = DesktopMusicAccess(
        store = library,
        stopTrack = { id -> if (player.snapshot().currentTrack?.id == id) { player.setPlaying(false); playing.tryEmit(false) } },
        activeTrack = { player.snapshot().currentTrack?.id },
    )

    /** Created on first use; its store folder sits beside lyrics-cache, where it keeps lyrics. */
    override val musicAssistant: JvmMusicAssistant by lazy {
        // Its data goes in an assistant folder inside appDirectory, and its secrets pass through
        // the same vault as the DeepSeek key.
        JvmMusicAssistant(
            store = MusicJsonStore(appDirectory.resolve("assistant")),
            musicDirectory = library.managedMusicDirectory,
            library = musicAccess,
            encrypt = vault::encrypt,
            decrypt = vault::decrypt,
            screenshotOcr = com.velvonor.player.features.desktopScreenshotOcr(),
        )
    }

    // ---- Platform capabilities

    override val supportsKeyboardShortcuts: Boolean get() = true

    /**
     * The names are qualified because an unqualified call would resolve to this member and call
     * itself; the same holds for the two lines below.
     */
    override suspend fun chooseMusicSourceFile(): String? = com.velvonor.player.platform.chooseMusicSourceFile()

    override suspend fun chooseAssistantImages(): List<AiImage> = com.velvonor.player.platform.chooseAssistantImages()

    override suspend fun chooseCoverImage(): String? = com.velvonor.player.platform.chooseCoverImage()

    /**
     * unmeteredOnly asks for an unmetered connection before automatic downloads may start.
     */
    override suspend fun automaticRecommendationAllowed(unmeteredOnly: Boolean): Boolean =
        AutomaticDownloadNetwork.allowed(unmeteredOnly)

    /**
     * Minutes, in the system zone: epoch 0 on a machine set to UTC gives 1970-01-01 00:00.
     */
    override fun formatDateTime(epochMillis: Long): String =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(epochMillis))

    /**
     * On the IO dispatcher because the store reads and rewrites the whole library file.
     */
    override suspend fun setTrackFavorite(trackId: String, favorite: Boolean) = withContext(Dispatchers.IO) {
        library.setFavorite(trackId, favorite)
    }

    /**
     * Sound stops first, then the timer, so nothing can restart playback while the rest is torn
     * down.
     */
    override fun close() {
        player.close()
        stopAudioPreview()
        sleepTimerControl.close()
        // Queued listening time is written before the repository is let go.
        runBlocking { runCatching { ListeningStatsRepository.release(library.appDirectory) } }
        // Cancelled last, once the timer that runs in it has been closed.
        scope.cancel()
    }

    // ---- Playback

    override val listeningStats: StateFlow<ListeningStatsSnapshot> get() = listeningStatsRepository.snapshots

    override val playbackIssues: Flow<PlaybackIssue> get() = issues

    /**
     * Both the current track id and the player's request id must match, so an issue from an
     * earlier play of the same track is not treated as current.
     */
    override fun isCurrentPlaybackIssue(issue: PlaybackIssue): Boolean =
        issue.matches(player.snapshot().currentTrack?.id, player.currentRequestId)

    override val sleepTimer: StateFlow<SleepTimerState> get() = sleepTimerControl.state

    /**
     * The timer publishes its remaining time through sleepTimer; onExpire above does the pausing.
     */
    override fun setSleepTimer(option: SleepTimerOption) = sleepTimerControl.set(option)

    /**
     * The player changes first, so the flow never reports a state the player does not have yet.
     */
    override fun setVocalSuppression(enabled: Boolean) {
        player.setVocalSuppression(enabled)
        vocalSuppression.value = enabled
    }

    override fun isVocalSuppressionEnabled(): StateFlow<Boolean> = vocalSuppression

    override val currentAudioEffectPreset: StateFlow<AudioEffectPreset> get() = audioEffectPreset

    /**
     * Applied at once; loadAudioEffectPreset and saveAudioEffectPreset keep the choice across runs
     * separately.
     */
    override fun setAudioEffectPreset(preset: AudioEffectPreset) {
        player.setPreset(preset)
        audioEffectPreset.value = preset
    }

    /**
     * Stored by enum name; a missing or unknown name gives Off.
     */
    override suspend fun loadAudioEffectPreset(): AudioEffectPreset =
        AudioEffectPreset.entries.firstOrNull { it.name == preference("audio.preset") } ?: AudioEffectPreset.Off

    override suspend fun saveAudioEffectPreset(preset: AudioEffectPreset) = setPreference("audio.preset", preset.name)

    /**
     * Seconds arrive in steps; isCompleted tells the repository the track played to its end.
     */
    override suspend fun recordListeningDuration(trackId: String, deltaSeconds: Int, isCompleted: Boolean) =
        listeningStatsRepository.record(trackId, deltaSeconds, isCompleted)

    override suspend fun flushListeningStats() {
        // With one argument this reaches the top-level flushListeningStats, not this member, which
        // takes none.
        flushListeningStats(this)
    }

    override fun getTrackListeningStats(trackId: String): TrackListeningStats? = listeningStatsRepository.getTrackStats(trackId)

    /**
     * Read from the repository's totals, not from the snapshots flow.
     */
    override fun getAllListeningStats(): AllListeningStats = listeningStatsRepository.allStats

    /** Plays a file beside the main player (the caller pauses that one first). */
    override fun previewAudio(path: String) {
        // Any running preview is closed first, so only one plays and its resources are freed.
        stopAudioPreview()
        // The pause the caller asked for goes unreported by the player, so the page learns it here.
        playing.tryEmit(false)
        // Titled after the file name, so /music/song.flac shows as song, under the id preview.
        val track = Track("preview", Path.of(path).nameWithoutExtension, "", "", "0:30", 0, sourceUri = path)
        // Progress and state are not followed; only errors go out, marked with the Preview source
        // so the app can tell them from main playback issues.
        preview = DesktopPcmPlayer(
            onEnded = {},
            onProgress = {},
            onPlayingChanged = {},
            onError = {},
            onEvent = { event ->
                if (event.kind == DesktopPlaybackEvent.Kind.Error) issues.tryEmit(PlaybackIssue(event.message, PlaybackIssue.Source.Preview))
            },
        ).also { it.play(track, true, 0f) }
    }

    override fun stopAudioPreview() {
        // Does nothing when no preview is playing.
        preview?.close()
        preview = null
    }

    override suspend fun loadPlaybackSnapshot(): PlaybackSnapshot? = PlaybackSnapshotCodec.decode(preference("playback.snapshot"))

    /**
     * Kept as one encoded string in the preferences file.
     */
    override suspend fun savePlaybackSnapshot(snapshot: PlaybackSnapshot) =
        setPreference("playback.snapshot", PlaybackSnapshotCodec.encode(snapshot))

    /** Loads the track at the saved position without starting it. */
    override fun restorePausedPlayback(track: Track, queue: List<Track>, progress: Float, shuffle: Boolean, repeatMode: RepeatMode) {
        // queue, shuffle and repeatMode go unused here, as in play.
        player.play(track, autoPlay = false, initialProgress = progress)
        // The app learns the restored track the same way as after play.
        activeTracks.tryEmit(track.id)
    }

    override val playbackEnded: Flow<Unit> get() = ended

    override val playbackPositionMs: Long? get() = player.positionMs

    /**
     * Null when no track is loaded; playWhenReady is passed apart from isPlaying, so a track that
     * is loading but meant to play can be told from a paused one.
     */
    override val currentPlaybackState: NativePlaybackState?
        get() {
            val state = player.snapshot()
            val track = state.currentTrack ?: return null
            return NativePlaybackState(track.id, state.isPlaying, player.playWhenReady, state.isBuffering, state.progress, state.positionMs)
        }

    override val playbackProgress: Flow<Float> get() = progress

    override val isPlayingChanges: Flow<Boolean> get() = playing

    override val isBufferingChanges: Flow<Boolean> get() = buffering

    override val activeTrackChanges: Flow<String> get() = activeTracks

    /**
     * Unset shuffle reads as false, since toBoolean is true only for the text true in any case; an
     * unknown repeat name gives Off.
     */
    override suspend fun loadPlaybackMode(): PlaybackModePreference = PlaybackModePreference(
        preference("playback.shuffle").toBoolean(),
        RepeatMode.entries.firstOrNull { it.name == preference("playback.repeat") } ?: RepeatMode.Off,
    )

    /**
     * Two separate writes, each rewriting the whole file.
     */
    override suspend fun savePlaybackMode(shuffle: Boolean, repeatMode: RepeatMode) {
        setPreference("playback.shuffle", shuffle.toString())
        setPreference("playback.repeat", repeatMode.name)
    }

    /** The queue, shuffle and repeat are the app's; the desktop player plays one track at a time. */
    override fun play(track: Track, queue: List<Track>, shuffle: Boolean, repeatMode: RepeatMode) {
        // Starts the track at once; the app picks the next track when playbackEnded fires.
        player.play(track)
        activeTracks.tryEmit(track.id)
    }

    override fun setPlaying(isPlaying: Boolean) = player.setPlaying(isPlaying)

    /**
     * Nothing to set, since the desktop player keeps no queue.
     */
    override fun setPlaybackMode(shuffle: Boolean, repeatMode: RepeatMode) = Unit

    override fun setVolume(volume: Float) = player.setVolume(volume)

    override fun setPlaybackSpeed(speed: Float) = player.setPlaybackSpeed(speed)

    /**
     * fraction runs over the whole track, so 0.5 is the middle.
     */
    override fun seekTo(fraction: Float) = player.seekTo(fraction)

    /**
     * Stored per track id, as volume.track.<id>; missing or unparseable values give null, so the
     * caller falls back to other volumes.
     */
    override suspend fun loadTrackVolume(trackId: String): Float? = preference("volume.track.$trackId")?.toFloatOrNull()

    override suspend fun saveTrackVolume(trackId: String, volume: Float) = setPreference("volume.track.$trackId", volume.toString())

    /**
     * The same scheme per playlist id, under volume.playlist.<id>.
     */
    override suspend fun loadPlaylistVolume(playlistId: String): Float? = preference("volume.playlist.$playlistId")?.toFloatOrNull()

    override suspend fun savePlaylistVolume(playlistId: String, volume: Float) = setPreference("volume.playlist.$playlistId", volume.toString())

    /**
     * Full volume when nothing is saved.
     */
    override suspend fun loadGlobalVolume(): Float = preference("volume.global")?.toFloatOrNull() ?: 1f

    override suspend fun saveGlobalVolume(volume: Float) = setPreference("volume.global", volume.toString())

    /**
     * Gain in decibels per track id, stored as gain.track.<id>.
     */
    override suspend fun loadTrackGain(trackId: String): Float? = preference("gain.track.$trackId")?.toFloatOrNull()

    override suspend fun saveTrackGain(trackId: String, gainDb: Float) = setPreference("gain.track.$trackId", gainDb.toString())

    /**
     * userInitiated is ignored here; the gain goes straight to the player.
     */
    override fun setTrackGain(gainDb: Float, userInitiated: Boolean) = player.setTrackGain(gainDb)

    /**
     * Only a value stored by an earlier analysis of this same file is found.
     */
    override suspend fun loadAutoLoudnessGain(track: Track): Float? = preference(loudnessKey(track))?.toFloatOrNull()

    /** An analysis that fails gives 0 dB and is not cached, so it is tried again next time. */
    override suspend fun analyzeAndCacheLoudnessGain(track: Track): Float {
        // A track without a local source gets 0 dB and nothing is stored.
        val source = track.sourceUri ?: return 0f
        val gain = loudness.analyze(source) ?: return 0f
        // Stored only after a successful analysis, under the key that names the file.
        setPreference(loudnessKey(track), gain.toString())
        return gain
    }

    /**
     * On unless switched off, since an unset key gives true.
     */
    override suspend fun isAutoLoudnessEnabled(): Boolean = preference("loudness.auto")?.toBoolean() ?: true

    override suspend fun setAutoLoudnessEnabled(enabled: Boolean) = setPreference("loudness.auto", enabled.toString())

    // The key names the analysis version and the file, so a new file or method analyzes again.
    private fun loudnessKey(track: Track) =
        "loudness.${LoudnessAnalysis.CACHE_VERSION}.${MusicJsonStore.hash(track.id + "|" + track.sourceUri).take(32)}"

    // ---- Library

    override suspend fun loadLibrary(): List<Track> = withContext(Dispatchers.IO) { library.load() }

    /**
     * Playlists come from their own file in the same store.
     */
    override suspend fun loadPlaylists(): List<Playlist> = withContext(Dispatchers.IO) { library.loadPlaylists() }

    override suspend fun savePlaylists(playlists: List<Playlist>) = withContext(Dispatchers.IO) { library.savePlaylists(playlists) }

    override suspend fun loadLastSelectedPlaylistId(): String? = preference("library.selected")

    /**
     * Saving null removes the key, so nothing is selected next time.
     */
    override suspend fun saveLastSelectedPlaylistId(playlistId: String?) = setPreference("library.selected", playlistId)

    /**
     * Shown to the user as the place all data lives.
     */
    override val libraryLocation: String get() = library.appDirectory.toString()

    /** Writes a .resonance package of one playlist, or of the whole library, to the Downloads folder. */
    override suspend fun exportSyncPackage(playlistId: String?): SyncReport = withContext(Dispatchers.IO) {
        // Read once and used both to find the requested playlist and as the export list for a
        // whole-library export.
        val all = library.loadPlaylists()
        // An id that matches no playlist ends with a failed report; a null id exports the whole
        // library.
        val playlist = playlistId?.let { id -> all.firstOrNull { it.id == id } ?: return@withContext SyncReport(false, "歌单不存在") }
        // Playlist entries are swapped for the stored track of the same id so current paths and
        // tags go out; entries the library no longer holds keep the playlist's copy.
        val tracks = library.load().let { stored -> playlist?.tracks?.map { track -> stored.firstOrNull { it.id == track.id } ?: track } ?: stored }
        // The Downloads folder in the home directory, or the home directory itself when there is
        // none.
        val directory = Path.of(System.getProperty("user.home"), "Downloads").takeIf(Files::isDirectory) ?: Path.of(System.getProperty("user.home"))
        // The name is checked against files already in the folder, so an earlier export is not
        // written over.
        val fileName = uniqueSyncPackageFileName(syncPackageFileName(playlist?.name)) { Files.exists(directory.resolve(it)) }
        // Opens a stream only for a source that resolves to a regular file; null or missing
        // sources give null.
        val open = { source: String? -> source?.let(::localPath)?.takeIf(Files::isRegularFile)?.let { Files.newInputStream(it) } }
        // One playlist, or all of them when exporting the whole library.
        val playlists = listOfNotNull(playlist).ifEmpty { all }
        // The package skips a track whose audio can't be opened, so only the opened ones are counted.
        var written = 0
        // Audio and artwork are opened one track at a time through the two lambdas; only the audio
        // lambda adds to written.
        PlainSyncPackage().export(directory.resolve(fileName), tracks, playlists, { open(it.sourceUri)?.also { written++ } }, { open(it.artworkPath) })
        // trackCount is the number of audio files written, not the length of tracks.
        SyncReport(
            success = true,
            message = "已导出 $written 首歌曲到 $fileName",
            trackCount = written,
            playlistCount = playlists.size,
            exportedPackage = ExportedPackage(fileName, directory.toString(), "打开所在文件夹", directory.toUri().toString()),
        )
    }

    /**
     * Any failure, including a desktop that cannot open folders, gives false.
     */
    override suspend fun openExportLocation(directory: String): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            Desktop.getDesktop().open(localPath(directory).toFile())
            true
        }.getOrDefault(false)
    }

    override suspend fun importSyncPackage(): SyncReport {
        // One .resonance file; closing the dialog gives a cancelled report.
        val source = choosePaths("导入 Resonance 歌单包", JFileChooser.FILES_ONLY, FileNameExtensionFilter("Resonance 歌单包", "resonance"), false)
            .firstOrNull() ?: return SyncReport(false, "已取消", cancelled = true)
        return withContext(Dispatchers.IO) {
            // Ids held before the import, to count only the new ones afterwards.
            val known = library.load().map { it.id }.toSet()
            // The control is stored first so cancelImport reaches this import.
            val imported = importPackage(source, ImportControl().also { importControl = it })
            // Only tracks the library did not hold yet count as imported.
            val added = imported.tracks.count { it.id !in known }
            // The track count and the playlist count are passed again as numbers for the report.
            SyncReport(true, "已导入 $added 首歌曲、${imported.playlists.size} 个歌单", added, imported.playlists.size)
        }
    }

    override suspend fun importMusic(convertToMp3: Boolean): ImportReport {
        // Several files and folders together; the filter limits what the dialog offers.
        val chosen = choosePaths("导入音乐", JFileChooser.FILES_AND_DIRECTORIES, desktopMusicImportFilter(), true)
        // An empty choice means the dialog was closed, so nothing is imported.
        if (chosen.isEmpty()) return ImportReport(emptyList(), cancelled = true)
        return importMusicPaths(chosen.map(Path::toString), convertToMp3)
    }

    /**
     * Imports files and folders (paths or file: URIs) and .resonance packages. Tracks read before a
     * cancel are kept; a file that fails is skipped with a warning.
     */
    override suspend fun importMusicPaths(paths: List<String>, convertToMp3: Boolean): ImportReport = withContext(Dispatchers.IO) {
        // A new control per call; a second import started meanwhile takes over what cancelImport
        // stops.
        val control = ImportControl().also { importControl = it }
        // Accepts plain paths and file: URIs alike.
        val given = paths.map(::localPath)
        // Only regular files ending in .resonance, in any case, count as packages; a folder with
        // that name goes to the scanner.
        val packages = given.filter { it.extension.equals("resonance", true) && Files.isRegularFile(it) }
        // Read before anything is merged, so existingTrackCount counts only tracks already held
        // before this import.
        val known = library.load().map { it.id }.toSet()
        val tracks = mutableListOf<Track>()
        val playlists = mutableListOf<Playlist>()
        val warnings = mutableListOf<String>()
        // Counts conversions made and earlier copies reused alike.
        var converted = 0
        var packageCount = 0
        var cancelled = false
        try {
            // Shown while the scanner walks folders, before the number of files is known.
            importProgress.value = ImportProgress("扫描文件夹")
            // Packages are taken out, so the scanner only sees audio files and folders.
            val files = scanner.scan(given - packages.toSet(), control)
            files.forEachIndexed { index, file ->
                control.check()
                // The fraction is the share already done: the third of four files has index 2 and
                // shows 0.5; the loop runs only when files is not empty, so the division has a
                // divisor.
                importProgress.value = ImportProgress("导入音乐", file.fileName.toString(), index, files.size, index.toFloat() / files.size)
                try {
                    // Tags and cover come from the original file, and a converted copy takes them
                    // over below.
                    val track = scanner.readAudioTrack(file)
                    // Only files whose extension is not mp3 in any case are converted.
                    tracks += if (convertToMp3 && file.extension.lowercase() != "mp3") {
                        // Converted copies are named by content, so converting the same file again
                        // reuses the earlier copy.
                        Files.createDirectories(library.managedMusicDirectory)
                        // The managed folder is created on first use, and the copy is named by a
                        // hash of the file.
                        val output = library.managedMusicDirectory.resolve("${Mp3Import.hash(file)}.mp3")
                        // An existing copy is reused, so importing the same file twice converts it
                        // once.
                        if (!Files.isRegularFile(output)) {
                            // The request carries no link, only the tags and cover to write into
                            // the copy.
                            musicAccess.transcode(file, output, VideoImportRequest("", track.title, track.artist, track.album), track.artworkPath?.let(Path::of))
                        }
                        // Counted even when an earlier copy was reused.
                        converted++
                        scanner.readAudioTrack(output).copy(title = track.title, artist = track.artist, album = track.album, artworkPath = track.artworkPath)
                    } else {
                        // Without conversion the track points at the file where it lies.
                        track
                    }
                } catch (failure: CancellationException) {
                    // A cancel is not turned into a warning; it goes on to the outer handler.
                    throw failure
                } catch (failure: Exception) {
                    // One warning per failed file; the count of warnings becomes skippedCount.
                    warnings += "${file.fileName}：${failure.message}"
                }
            }
            // Packages are read after all audio files.
            packages.forEach { source ->
                control.check()
                importProgress.value = ImportProgress("导入歌单包", source.fileName.toString())
                try {
                    // The package saves its own tracks and playlists while importing; its tracks
                    // also join the final merge, which replaces entries of the same id in place.
                    val imported = importPackage(source, control)
                    tracks += imported.tracks
                    playlists += imported.playlists
                    // Counted only for packages read without failure.
                    packageCount++
                } catch (failure: CancellationException) {
                    throw failure
                } catch (failure: Exception) {
                    // A damaged package is skipped like a failed file, with its name in the
                    // warning.
                    warnings += "${source.fileName}：${failure.message}"
                }
            }
        } catch (failure: CancellationException) {
            // Only the user's cancel ends here with a report; a cancelled coroutine goes on up.
            if (!control.isCancelled) throw failure
            // Reached by the user's cancel, so the tracks read so far are still merged below.
            cancelled = true
        } finally {
            // Runs on success, failure and cancel alike, so the progress display always closes.
            importProgress.value = null
        }
        // Adds new tracks and replaces known ids in place, keeping their favorite marks.
        library.merge(tracks)
        // skippedCount is the number of warnings; convertedTrackCount is null unless converting
        // was asked for.
        ImportReport(
            tracks = tracks,
            skippedCount = warnings.size,
            warnings = warnings,
            cancelled = cancelled,
            playlists = playlists,
            importedPackageCount = packageCount,
            convertedTrackCount = converted.takeIf { convertToMp3 },
            existingTrackCount = tracks.count { it.id in known },
        )
    }

    /** Packages bring their audio into the managed folder; their playlists replace ones with the same id. */
    private fun importPackage(source: Path, control: ImportControl): PlainSyncPackage.Imported =
        PlainSyncPackage().import(source, library.managedMusicDirectory, onCommit = { imported ->
            library.merge(imported.tracks)
            val ids = imported.playlists.map { it.id }.toSet()
            library.savePlaylists(library.loadPlaylists().filterNot { it.id in ids } + imported.playlists)
        }, checkCancelled = control::check)

    /**
     * Qualified for the same reason as the file choosers: an unqualified call would reach this
     * member.
     */
    override suspend fun audioFileAvailable(track: Track): Boolean = com.velvonor.player.platform.audioFileAvailable(track)

    override suspend fun chooseRelinkDirectory(): List<AudioRelinkCandidate>? {
        // A closed dialog gives null rather than an empty list.
        val directory = choosePaths("选择音乐所在文件夹", JFileChooser.DIRECTORIES_ONLY, null, false).firstOrNull() ?: return null
        return withContext(Dispatchers.IO) {
            // No control is passed, so this scan cannot be cancelled; each candidate shows its
            // path relative to the chosen folder.
            scanner.scan(listOf(directory)).map { AudioRelinkCandidate(it.toString(), it.fileName.toString(), directory.relativize(it).toString()) }
        }
    }

    override suspend fun saveReplacementAudioBatch(matches: List<AudioRelinkMatch>): Pair<Int, List<String>> = withContext(Dispatchers.IO) {
        // A track counts as available only when its source resolves to an existing regular file; a
        // source that cannot be parsed counts as not available.
        val (replacements, errors) = prepareAudioRelinkUpdates(matches, library.load(), available = { track ->
            track.sourceUri?.let { runCatching { Files.isRegularFile(localPath(it)) }.getOrDefault(false) } == true
        })
        // Only ids already in the library are replaced.
        library.updateTracks(replacements)
        // The number of tracks relinked, and the messages for matches that were not applied.
        replacements.size to errors
    }

    override val externalMusicImports: Flow<List<String>> get() = imports

    /** Hands dropped files to the app's import; false when too many requests are waiting. */
    fun requestMusicImport(paths: List<String>): Boolean = imports.tryEmit(paths)

    /**
     * Cancels only the control of the most recent import.
     */
    override fun cancelImport() = importControl.cancel()

    override suspend fun chooseReplacementAudio(track: Track): Track? = withContext(Dispatchers.IO) { pickReplacementAudio(track) }

    /** Stops the track if it plays, deletes its audio and removes it from the library. */
    override suspend fun deleteLocalTrack(track: Track): DeleteTrackReport = withContext(Dispatchers.IO) {
        // The player stops this track first if it is the one playing.
        musicAccess.delete(track).copy(removedTrackIds = listOf(track.id))
    }

    /**
     * deleteEachTrack is the top-level batchDeleteTracks under an alias, since this member has the
     * same name.
     */
    override suspend fun batchDeleteTracks(tracks: List<Track>): DeleteTrackReport = deleteEachTrack(tracks)

    /**
     * Unknown ids are ignored by the store.
     */
    override suspend fun updateTracks(tracks: List<Track>) = withContext(Dispatchers.IO) { library.updateTracks(tracks) }

    /**
     * Each call builds a new enricher with the current DeepSeek settings and lyrics folder (empty
     * when none is set), and each track goes through batchEnrichTrack.
     */
    override suspend fun batchEnrichTracks(
        options: BatchEnrichOptions,
        tracks: List<Track>,
        onProgress: (BatchEnrichProgress) -> Unit,
    ): BatchEnrichReport =
        MetadataEnricher(artworkDirectory = library.artworkDirectory, lyricsRepository = LrclibLyricsRepository(lyricsDirectory))
            .batchEnrichTracks(tracks, onProgress, options, loadDeepSeekConfig(), loadCustomLyricsFolder().orEmpty()) { batchEnrichTrack(it) }

    // ---- Preferences

    override suspend fun loadThemeMode(): ThemeMode = ThemeMode.entries.firstOrNull { it.name == preference("app.theme") } ?: ThemeMode.System

    /**
     * Stored by enum name; loading an unknown name gives System.
     */
    override suspend fun saveThemeMode(mode: ThemeMode) = setPreference("app.theme", mode.name)

    /**
     * The codec owns both the key and the encoding.
     */
    override suspend fun loadTutorialProgress(): TutorialProgress = TutorialProgressCodec.decode(preference(TutorialProgressCodec.KEY))

    override suspend fun saveTutorialProgress(progress: TutorialProgress) = setPreference(TutorialProgressCodec.KEY, TutorialProgressCodec.encode(progress))

    /** The key is kept encrypted, like the assistant's keys. */
    override suspend fun loadDeepSeekConfig(): DeepSeekConfig = DeepSeekConfig(
        preference("deepseek.baseUrl") ?: AiProvider.DeepSeek.url,
        preference("deepseek.model") ?: AiProvider.DeepSeek.defaultModel,
        vault.decrypt(preference("deepseek.apiKey").orEmpty()),
    )

    /**
     * Values are trimmed before saving, and the key is stored only in encrypted form.
     */
    override suspend fun saveDeepSeekConfig(config: DeepSeekConfig) {
        setPreference("deepseek.baseUrl", config.baseUrl.trim())
        setPreference("deepseek.model", config.model.trim())
        setPreference("deepseek.apiKey", vault.encrypt(config.apiKey.trim()))
    }

    /**
     * The given settings are tried through the assistant as a DeepSeek connection, without saving
     * them; the assistant's answer becomes the success message.
     */
    override suspend fun testDeepSeek(config: DeepSeekConfig): DeepSeekTestResult = try {
        DeepSeekTestResult(true, musicAssistant.testConnection(AiConnection(AiProvider.DeepSeek, config.baseUrl, config.model, config.apiKey)))
    } catch (failure: CancellationException) {
        // A cancelled coroutine is not reported as a failed test.
        throw failure
    } catch (failure: Exception) {
        // A failure without a message gets a fixed text.
        DeepSeekTestResult(false, failure.message ?: "连接失败")
    }

    override suspend fun loadCustomLyricsFolder(): String? = preference("lyrics.folder")

    /**
     * Saving null removes the key, leaving no custom folder.
     */
    override suspend fun saveCustomLyricsFolder(folder: String?) = setPreference("lyrics.folder", folder)

    // ---- Lyrics

    override suspend fun chooseLyricsFolder(): String? = com.velvonor.player.platform.chooseLyricsFolder()

    /** Lyrics come through the assistant's lookup (folder, cache, web, sources), with the saved offset. */
    override suspend fun loadLyrics(track: Track, forceRefresh: Boolean): LyricsFetchResult =
        when (val result = musicAssistant.resolveLyrics(track, forceRefresh, loadCustomLyricsFolder())) {
            is LyricsFetchResult.Found -> LyricsFetchResult.Found(LyricOffsetStore.apply(lyricsDirectory, track, result.lyrics))
            else -> result
        }

    /**
     * On the IO dispatcher because it rewrites the audio file's tags.
     */
    override suspend fun embedLyricsToAudioFile(track: Track, lyrics: Lyrics): Boolean =
        withContext(Dispatchers.IO) { com.velvonor.player.platform.embedLyricsToAudioFile(track, lyrics) }

    override suspend fun saveLyricsOffset(track: Track, offsetMs: Long): Lyrics? {
        // The offset is written first, so the lyrics loaded next already carry it.
        withContext(Dispatchers.IO) { LyricOffsetStore.write(lyricsDirectory, track, offsetMs) }
        // Null when no lyrics can be found for the track.
        return (loadLyrics(track) as? LyricsFetchResult.Found)?.lyrics
    }

    /**
     * Runs on the IO dispatcher and hands this service to the shared editing function.
     */
    override suspend fun editTrackMetadata(track: Track, newTitle: String, newArtist: String, newAlbum: String): Track =
        withContext(Dispatchers.IO) { applyEditedMetadata(this@DesktopPlatformServices, newTitle, newArtist, newAlbum, track) }

    /** Timed lyrics made by speech recognition, aligned to the plain lyrics when there are some. */
    override suspend fun requestAiLyrics(track: Track): LyricsFetchResult =
        LyricsFetchResult.Found(musicAssistant.generateSynchronizedLyrics(track, (loadLyrics(track) as? LyricsFetchResult.Found)?.lyrics))

    // ---- Appearance

    override fun currentTimeMillis(): Long = System.currentTimeMillis()

    /**
     * The appearance holds only the theme mode, so it is read and written through the theme
     * preference.
     */
    override suspend fun loadAppearance(): AppearancePreferences = AppearancePreferences(loadThemeMode())

    override suspend fun saveAppearance(preferences: AppearancePreferences) = saveThemeMode(preferences.themeMode)

    /**
     * Any missing field or unknown palette name gives null instead of an error.
     */
    override suspend fun loadWeatherSnapshot(): WeatherSnapshot? = preference("weather.snapshot")?.let { raw ->
        runCatching {
            val json = JSONObject(raw)
            WeatherSnapshot(
                WeatherLocation(json.getString("name"), json.getDouble("latitude"), json.getDouble("longitude")),
                WeatherPalette.valueOf(json.getString("palette")),
                json.getDouble("temperature"),
                json.getLong("updatedAt"),
            )
        }.getOrNull()
    }

    /**
     * Written with the same field names loadWeatherSnapshot reads.
     */
    override suspend fun saveWeatherSnapshot(snapshot: WeatherSnapshot) = setPreference(
        "weather.snapshot",
        JSONObject().put("name", snapshot.location.name).put("latitude", snapshot.location.latitude)
            .put("longitude", snapshot.location.longitude).put("palette", snapshot.palette.name)
            .put("temperature", snapshot.temperature).put("updatedAt", snapshot.updatedAt).toString(),
    )

    /** The desktop has no location service and no weather source. */
    override suspend fun weatherLocation(requestPermission: Boolean): WeatherLocation? = null

    /**
     * No city search, and no weather to fetch.
     */
    override suspend fun searchWeatherCities(query: String): List<WeatherLocation> = emptyList()

    override suspend fun fetchWeather(location: WeatherLocation, previous: WeatherPalette): WeatherSnapshot? = null

    // ---- Files

    private suspend fun preference(key: String): String? = withContext(Dispatchers.IO) {
        // Each call parses the whole file; the lock is on this instance's Path object.
        synchronized(preferencesFile) { AtomicPropertiesFile.read(preferencesFile).getProperty(key) }
    }

    /** A null value removes the key. */
    private suspend fun setPreference(key: String, value: String?) = withContext(Dispatchers.IO) {
        // Read, change and write happen under one lock, so two saves at once cannot drop each
        // other's keys.
        synchronized(preferencesFile) {
            val properties = AtomicPropertiesFile.read(preferencesFile)
            // A null value removes the key, as in saveLastSelectedPlaylistId(null).
            if (value == null) properties.remove(key) else properties.setProperty(key, value)
            // The whole file is rewritten through AtomicPropertiesFile on every change.
            AtomicPropertiesFile.write(preferencesFile, properties, "Resonance preferences")
        }
    }

    /** Opens a file dialog on the event thread over the window; an empty list means cancelled. */
    private suspend fun choosePaths(title: String, mode: Int, filter: FileFilter?, multiple: Boolean): List<Path> =
        withContext(Dispatchers.IO) {
            // Carries the choice out of the event thread; it stays empty when the dialog is
            // closed.
            val chosen = AtomicReference<List<Path>>(emptyList())
            // Called from the IO dispatcher, never the event thread, where invokeAndWait throws;
            // the calling thread waits until the dialog closes.
            SwingUtilities.invokeAndWait {
                val chooser = JFileChooser().apply {
                    dialogTitle = title
                    fileSelectionMode = mode
                    isMultiSelectionEnabled = multiple
                    filter?.let { fileFilter = it }
                }
                // With fileDialogOwner still null, the dialog opens in the middle of the screen.
                if (chooser.showOpenDialog(fileDialogOwner) == JFileChooser.APPROVE_OPTION) {
                    // In multiple mode the selection list is used; otherwise the single selected
                    // file.
                    chosen.set(if (multiple) chooser.selectedFiles.map { it.toPath() } else listOf(chooser.selectedFile.toPath()))
                }
            }
            // Empty unless the user approved a choice.
            chosen.get()
        }
}

/** A track's source as a path: a file URI or a plain path. */
internal fun localPath(source: String): Path = if (source.startsWith("file:")) Path.of(URI(source)) else Path.of(source)
