/*
 * Builds the desktop player's root screen and the state behind it. App creates every piece of
 * program state once with remember: library, playlists, queue, player, tutorial, assistant
 * features and messages. It starts coroutines with LaunchedEffect, each keyed on the values it
 * follows, and registers shutdown work with the application lifetime. One destination state
 * decides which page shows and whether the player is expanded; the navigation rail, the page
 * switch, the mini player and the player screen all read and write it. Import results, failures
 * and playback issues all reach the user through one shared snackbar.
 */
package com.velvonor.player

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.LibraryBooks
import androidx.compose.material.icons.filled.Album
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Radar
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.Task
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import com.velvonor.player.application.ApplicationLifetime
import com.velvonor.player.application.ApplicationTasks
import com.velvonor.player.application.LyricsSession
import com.velvonor.player.application.PlaybackSession
import com.velvonor.player.data.PlaybackModeWriter
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.design.ResonanceTheme
import com.velvonor.player.model.DeepSeekConfig
import com.velvonor.player.model.LyricsUiState
import com.velvonor.player.platform.FloatingLyricsHost
import com.velvonor.player.model.PlaybackModePreference
import com.velvonor.player.platform.DesktopPlatformServices
import com.velvonor.player.platform.PlaybackIssue
import com.velvonor.player.platform.LocalBackHandlerActive
import com.velvonor.player.playback.PlaybackStateStore
import com.velvonor.player.design.AppearanceController
import com.velvonor.player.design.FrostedAlertDialog
import com.velvonor.player.ui.AboutScreen
import com.velvonor.player.ui.AssistantScreen
import com.velvonor.player.ui.AudioHelpScreen
import com.velvonor.player.ui.DestinationItem
import com.velvonor.player.ui.MusicTasksScreen
import com.velvonor.player.ui.RecommendationHistoryScreen
import com.velvonor.player.ui.RecommendationsScreen
import com.velvonor.player.ui.DiscoverScreen
import com.velvonor.player.ui.MusicSourcesScreen
import com.velvonor.player.ui.MusicStorageScreen
import com.velvonor.player.ui.ImportScreen
import com.velvonor.player.ui.LocalAppearanceController
import com.velvonor.player.ui.PlaylistArchiveScreen
import com.velvonor.player.ui.ProfileScreen
import com.velvonor.player.ui.ScreenshotImportDialog
import com.velvonor.player.ui.SettingsScreen
import com.velvonor.player.ui.ShareCardContent
import com.velvonor.player.ui.ShareCardDialog
import com.velvonor.player.ui.SmartManagerScreen
import com.velvonor.player.ui.SyncPackageOutcome
import com.velvonor.player.ui.TasteRadarScreen
import com.velvonor.player.ui.LibraryScreen
import com.velvonor.player.ui.LocalMusicFeatures
import com.velvonor.player.ui.LocalTutorial
import com.velvonor.player.ui.MiniPlayerBar
import com.velvonor.player.ui.MusicFeatureController
import com.velvonor.player.ui.PlayerExpansionLayout
import com.velvonor.player.ui.PlayingScreen
import com.velvonor.player.ui.TutorialCoach
import com.velvonor.player.ui.TutorialController
import com.velvonor.player.ui.TutorialDialogs
import com.velvonor.player.ui.TutorialScreen
import com.velvonor.player.ui.VideoImportDialog
import com.velvonor.player.ui.tutorialTarget
import com.velvonor.player.tutorial.TutorialCompletion
import com.velvonor.player.tutorial.TutorialTarget
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.getValue
import com.velvonor.player.application.ApplicationPreferences
import com.velvonor.player.application.LibraryImportUseCase
import com.velvonor.player.data.PersistenceQueue
import com.velvonor.player.model.LibraryDestination
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.Track
import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.platform.tracksWithPlaylistArtwork
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * The playlist to select: the wanted one while it still exists, else the first playlist, else none.
 */
internal fun resolveSelectedPlaylistId(wanted: String?, playlists: List<Playlist>): String =
    playlists.firstOrNull { it.id == wanted }?.id ?: playlists.firstOrNull()?.id.orEmpty()

/**
 * Records a picked playlist: sets the id state, leaves preview mode, and stores the choice through
 * preferences. A null preferences changes only the in-memory state. The id is not checked against
 * the playlist list here.
 */
internal fun selectPlaylist(
    preferences: ApplicationPreferences?,
    selectedPlaylistId: MutableState<String>,
    previewMode: MutableState<Boolean>,
    id: String,
) {
    selectedPlaylistId.value = id
    previewMode.value = false
    preferences?.selectedPlaylist(id)
}

/**
 * Hands the player's mode, volume and speed to the platform whenever they change.
 */
internal suspend fun observePlayer(services: PlatformServices, player: MutableState<PlayerState>) {
    // The Triple holds only the shuffle and repeat pair, the volume and the speed, so
    // distinctUntilChanged drops player updates that change anything else, such as position. The
    // first value is sent as soon as collection starts, so the platform gets the current settings
    // at once. After that, a change to any one of the three calls all three setters. collect never
    // returns on its own; the call ends only when its coroutine is cancelled.
    snapshotFlow { player.value.let { Triple(it.shuffleEnabled to it.repeatMode, it.volume, it.playbackSpeed) } }
        .distinctUntilChanged()
        .collect { (mode, volume, speed) ->
            services.setPlaybackMode(mode.first, mode.second)
            services.setVolume(volume)
            services.setPlaybackSpeed(speed)
        }
}

/**
 * Imports through the library use case (the file chooser, or the given paths), then shows the
 * library with what came in. Busy flags keep a second import or a sync from overlapping.
 */
internal suspend fun runMusicImport(
    musicImport: LibraryImportUseCase,
    operationInProgress: MutableState<Boolean>,
    syncInProgress: MutableState<SyncAction?>,
    playlists: MutableState<List<Playlist>>,
    importedTracks: MutableState<List<Track>>,
    persistence: PersistenceQueue,
    services: PlatformServices,
    previewMode: MutableState<Boolean>,
    destination: MutableState<LibraryDestination>,
    importMessage: MutableState<String?>,
    convertToMp3: Boolean = false,
    requestedUris: List<String>? = null,
) {
    // Returns at once, without setting a message, while another import or any sync is running.
    if (operationInProgress.value || syncInProgress.value != null) return
    // Setting the flag before the first suspension makes the Import screen show busy and turns
    // away a second runMusicImport.
    operationInProgress.value = true
    try {
        // The playlists are passed as a lambda, so the use case reads them at the moment it asks
        // for them, not when the import started.
        val result = musicImport.execute(convertToMp3, requestedUris) { playlists.value }
        val report = result.report
        // The library changes only when both lists came back. If either one is null, the state is
        // left as it was and only the report message below is set.
        if (result.tracks != null && result.playlists != null) {
            importedTracks.value = result.tracks.tracksWithPlaylistArtwork(result.playlists)
            playlists.value = result.playlists
            // Saving is queued and not awaited. If it fails, the queue's error handler in App puts
            // a save-failure message in the snackbar.
            persistence.submit { persistPlaylists(services, result.playlists) }
            // Switching to the Library page shows what was just imported.
            previewMode.value = false
            destination.value = LibraryDestination.Library
        }
        // Parts join in a fixed order: a cancelled prefix, the imported count, the
        // already-in-library count only when above zero, the converted count whenever it is
        // non-null (even 0), the skipped count only when above zero, and only the first warning
        // after a colon. For example: not cancelled, 12 tracks, 3 existing, converted null, 0
        // skipped, no warnings gives "导入 12 首，3 首已在曲库".
        importMessage.value = buildString {
            append(if (report.cancelled) "导入已取消，" else "")
            append("导入 ${report.tracks.size} 首")
            if (report.existingTrackCount > 0) append("，${report.existingTrackCount} 首已在曲库")
            report.convertedTrackCount?.let { append("，$it 首转为 MP3") }
            if (report.skippedCount > 0) append("，跳过 ${report.skippedCount} 个文件")
            report.warnings.firstOrNull()?.let { append("：$it") }
        }
    } catch (error: Exception) {
        // Falls back to the exception's simple class name when its message is null, so the failure
        // text is never left empty after the colon.
        importMessage.value = "导入失败：${error.message ?: error::class.simpleName.orEmpty()}"
    } finally {
        // The finally block clears the flag after success, failure or cancellation, so a later
        // import is never blocked. syncInProgress is only read here, never set.
        operationInProgress.value = false
    }
}

/** The entry point's form: runs the application body (tray, window, services) of the start. */
@Composable
fun ApplicationScope.App() = ResonanceApplication.`lambda$1913637016`(this)

/** The pages the navigation offers, in order, with their labels and icons. */
internal val destinationItems = listOf(
    DestinationItem(LibraryDestination.Library, "曲库", Icons.Default.LibraryMusic),
    DestinationItem(LibraryDestination.Playing, "正在播放", Icons.Default.Album),
    DestinationItem(LibraryDestination.Discover, "发现", Icons.Default.Explore),
    DestinationItem(LibraryDestination.Import, "导入", Icons.Default.Download),
    DestinationItem(LibraryDestination.Assistant, "助手", Icons.Default.SmartToy),
    DestinationItem(LibraryDestination.Recommendations, "每日推荐", Icons.Default.AutoAwesome),
    DestinationItem(LibraryDestination.RecommendationHistory, "推荐历史", Icons.Default.History),
    DestinationItem(LibraryDestination.Tasks, "任务", Icons.Default.Task),
    DestinationItem(LibraryDestination.Sources, "歌源", Icons.Default.Extension),
    DestinationItem(LibraryDestination.Storage, "存储", Icons.Default.Storage),
    DestinationItem(LibraryDestination.PlaylistArchive, "歌单存档", Icons.Default.Archive),
    DestinationItem(LibraryDestination.SmartManager, "智能整理", Icons.Default.Tune),
    DestinationItem(LibraryDestination.TasteRadar, "品味雷达", Icons.Default.Radar),
    DestinationItem(LibraryDestination.Profile, "我的", Icons.Default.Person),
    DestinationItem(LibraryDestination.AudioHelp, "音频帮助", Icons.Default.VolumeUp),
    DestinationItem(LibraryDestination.Tutorial, "教程", Icons.Default.School),
    DestinationItem(LibraryDestination.Settings, "设置", Icons.Default.Settings),
    DestinationItem(LibraryDestination.About, "关于", Icons.AutoMirrored.Filled.LibraryBooks),
)

/**
 * The root of the program: holds its state, restores it at the start, joins the library and the
 * player to the platform, and shows the page that is open inside the window that windowHost gives.
 */
@Composable
fun App(
    platformServices: DesktopPlatformServices,
    windowHost: @Composable (content: @Composable () -> Unit) -> Unit,
    applicationLifetime: ApplicationLifetime,
) {
    val services = platformServices
    // This scope is cancelled when App leaves composition. ApplicationTasks is built on its
    // context, so tasks.scope, which runs imports, syncs and saves, is tied to the same lifetime.
    val scope = rememberCoroutineScope()
    val tasks = remember { ApplicationTasks(scope.coroutineContext) }
    val importMessage = remember { mutableStateOf<String?>(null) }
    // importMessage is created first so the queue's error callback can write a save-failure
    // message into the snackbar state.
    val persistence = remember { PersistenceQueue(tasks.scope) { importMessage.value = "保存失败：${it.message}" } }
    val preferences = remember { ApplicationPreferences(persistence, services, services) }
    // Playback failures become snackbar messages. player is this store's state, and everything
    // below reads player.value.
    val playback = remember { PlaybackStateStore(services, tasks.scope) { importMessage.value = "播放失败：${it.message}" } }
    val player = playback.state
    // Starts on Library. Playing is the value that expands the player over the page.
    val destination = remember { mutableStateOf(LibraryDestination.Library) }
    val importedTracks = remember { mutableStateOf(emptyList<Track>()) }
    val playlists = remember { mutableStateOf(emptyList<Playlist>()) }
    // An empty string means no playlist is selected, which is the same value
    // resolveSelectedPlaylistId returns when there are no playlists.
    val selectedPlaylistId = remember { mutableStateOf("") }
    val deepSeekConfig = remember { mutableStateOf(DeepSeekConfig()) }
    val customLyricsFolder = remember { mutableStateOf("") }
    val customQueue = remember { mutableStateOf<List<Track>?>(null) }
    val activePlaylistId = remember { mutableStateOf<String?>(null) }
    // Starts true. The recommendation, library snapshot and external-import effects receive it,
    // the tutorial dialogs wait for it to turn false, and loadInitialState receives the state to
    // update.
    val initialLoadInProgress = remember { mutableStateOf(true) }
    val operationInProgress = remember { mutableStateOf(false) }
    // Non-null while a playlist sync action runs. The import helper and the Import screen treat it
    // as busy, just like operationInProgress.
    val syncInProgress = remember { mutableStateOf<SyncAction?>(null) }
    val previewMode = remember { mutableStateOf(false) }
    val playbackIssue = remember { mutableStateOf<PlaybackIssue?>(null) }
    val pendingRestore = remember { mutableStateOf<PendingTrackRestore?>(null) }
    val appearance = remember { AppearanceController(services, persistence) }
    val syncResult = remember { mutableStateOf<SyncPackageOutcome?>(null) }
    val showSyncProgress = remember { mutableStateOf(false) }
    val shareCard = remember { mutableStateOf<ShareCardContent?>(null) }
    // Only tracks with a source URI count. Because this is derivedStateOf, it recomputes only when
    // importedTracks changes. For example, 5 tracks of which 2 have no sourceUri give a 3-track
    // library queue.
    val libraryQueue = remember { derivedStateOf { importedTracks.value.filter { it.sourceUri != null } } }
    // QueueSessionState combines the custom queue, the active and selected playlist ids and the
    // library queue. Its queue is the key of three effects below, so any change to it restarts
    // them.
    val queueState = remember { QueueSessionState(playback, customQueue, activePlaylistId, selectedPlaylistId, libraryQueue) }
    val modeWriter = remember { PlaybackModeWriter(persistence) { writePlaybackMode(services, it) } }
    // missing stores the track, queue and shuffle flag in pendingRestore, which opens the relocate
    // dialog further down, and sets a message. ready clears any playback issue. message ignores
    // its second argument.
    val session = remember {
        PlaybackSession(
            services, tasks.scope, playback, persistence, modeWriter, queueState,
            missing = { track, queue, shuffle ->
                pendingRestore.value = PendingTrackRestore(track, queue, shuffle)
                importMessage.value = "「${track.title}」的音频文件不在了，可重新定位后再播放"
            },
            ready = { playbackIssue.value = null },
            message = { text, _ -> importMessage.value = text },
        )
    }
    val features = remember { MusicFeatureController(services, tasks.scope) }
    // Each tutorial progress change is handed to the persistence queue with submitLatest under the
    // key tutorial, not written directly.
    val tutorial = remember { TutorialController { progress -> persistence.submitLatest("tutorial") { services.saveTutorialProgress(progress) } } }
    // LyricsSession reports its lyric state by writing features.lyrics, which the floating lyrics
    // and the translation effect read.
    val lyricSession = remember { LyricsSession(services) { features.lyrics = it } }
    val musicImport = remember { LibraryImportUseCase(services, persistence) }
    // Keys that are held down right now, shared by both shortcut handlers. A KeyUp removes its
    // key, and leaving the foreground clears the whole set. A key released while another window
    // has focus is never seen, so without that clear it would stay marked as pressed.
    val pressedShortcuts = remember { mutableSetOf<androidx.compose.ui.input.key.Key>() }
    val keyboardFocus = remember { FocusRequester() }
    val foregroundState = services.foreground.collectAsState()
    val foreground by foregroundState
    val sleepTimer = services.sleepTimer.collectAsState()
    // These writes run on every recomposition. Since they read player, tracks and playlists,
    // features and tutorial always hold current values and current callbacks.
    features.player = player.value
    tutorial.hasTrack = player.value.currentTrack != null
    features.library = importedTracks.value
    features.playlists = playlists.value
    features.onPlay = { track, queue -> session.startTrack(track, queue) }
    features.onQueueNext = PlayNextHandler(session)
    // Appends to the queue and drops later duplicates by id. For example, queue [a, b] plus [b, c]
    // becomes [a, b, c]. The result replaces customQueue.
    features.onAppendQueue = { tracks -> customQueue.value = (queueState.queue + tracks).distinctBy { it.id } }
    features.onNavigate = { destination.value = it }
    // The player opens by its destination here, so a player step with a track opens it.
    tutorial.onNavigate = { destination.value = if (tutorial.hasTrack && tutorial.step?.destination == LibraryDestination.Playing) LibraryDestination.Playing else it }
    features.onReload = { syncLibrary(services, importedTracks, playlists, customQueue, player) }
    features.onAction = { action ->
        handleAssistantAction(action, tutorial, features, services, playback, destination, session, player)
    }

    // Start-up runs once, in this order: tutorial progress, appearance, initial library and player
    // state, then the music features. Each call finishes before the next begins.
    LaunchedEffect(Unit) {
        restoreTutorialProgress(tutorial, services, importMessage)
        appearance.restore()
        loadInitialState(
            services, playback, persistence, preferences, player, importedTracks, playlists, selectedPlaylistId,
            deepSeekConfig, customLyricsFolder, customQueue, activePlaylistId, importMessage, initialLoadInProgress,
        )
        loadMusicFeatures(features, services)
    }
    // Each LaunchedEffect(Unit) below starts once and runs until App leaves composition.
    LaunchedEffect(Unit) { observePlayingState(services, playback) }
    LaunchedEffect(Unit) { collectTaskFailures(tasks, importMessage) }
    // Any change to foreground, features loaded, initial load or the recommendations setting
    // cancels the running pass and starts a new one. foregroundState is passed as a State so the
    // pass reads the current value.
    LaunchedEffect(foregroundState.value, features.loaded, initialLoadInProgress.value, features.settings.recommendationsEnabled) {
        runRecommendations(features, services, persistence, foregroundState, initialLoadInProgress)
    }
    LaunchedEffect(Unit) { BufferingStateSync(services, playback)() }
    LaunchedEffect(Unit) { PlaybackProgressSync(services, player)() }
    LaunchedEffect(Unit) { PlaybackEndedQueueAdvancer(services, session)() }
    LaunchedEffect(Unit) { observePlaybackIssues(services, playback, player, playbackIssue) }
    LaunchedEffect(Unit) { observeAudioEffectPreset(services, player) }
    LaunchedEffect(Unit) { collectCalibrationStatus(services, player) }
    // Receives the same busy flags and state that runMusicImport uses, so outside imports share
    // the same busy checks.
    LaunchedEffect(Unit) {
        ExternalMusicImportsSync(
            services, operationInProgress, initialLoadInProgress, syncInProgress, musicImport, playlists,
            importedTracks, persistence, previewMode, destination, importMessage,
        )()
    }
    // These three effects restart together whenever the queue changes. The snapshot persister gets
    // only the track ids of the queue.
    LaunchedEffect(queueState.queue) { ActiveTrackSync(services, queueState.queue, playback, activePlaylistId).run() }
    LaunchedEffect(queueState.queue) { syncPlaybackQueue(player, services, queueState.queue) }
    LaunchedEffect(queueState.queue) {
        PlaybackSnapshotPersister(services, player, queueState.queue.map { it.id }, activePlaylistId, persistence).run()
    }
    LaunchedEffect(sleepTimer.value) { SleepTimerStateSync(player, sleepTimer)() }
    // The library snapshot sync reruns on any change to tracks, playlists or the initial-load
    // flag.
    LaunchedEffect(importedTracks.value, playlists.value, initialLoadInProgress.value) {
        syncLibrarySnapshot(services, initialLoadInProgress, importedTracks, playlists)
    }
    // These effects are keyed by track id, not by the Track itself, so a new Track object with the
    // same id does not reload lyrics or reset generated ones.
    LaunchedEffect(player.value.currentTrack?.id) { LyricsLoader(lyricSession, player).run() }
    LaunchedEffect(player.value.currentTrack?.id) { resetGeneratedLyrics(features) }
    // The key is the track id and lines of Ready lyrics, and null for every other state.
    // Translation therefore reloads only when the ready lyric content changes, not when the state
    // moves between non-ready states.
    LaunchedEffect((features.lyrics as? LyricsUiState.Ready)?.lyrics?.let { it.trackId to it.lines }) { reloadTranslation(features) }
    LaunchedEffect(tutorial.step, importedTracks.value, player.value.currentTrack, playlists.value, features.settings) {
        checkTutorialCompletion(tutorial, features, importedTracks.value, player.value, playlists.value)
    }
    // Reports PlayerOpened each time the destination becomes Playing. The start value is Library,
    // so this does not fire at launch.
    LaunchedEffect(destination.value) { if (destination.value == LibraryDestination.Playing) tutorial.event(TutorialCompletion.PlayerOpened) }
    LaunchedEffect(Unit) { focusKeyboardIfSupported(services, keyboardFocus) }
    // Runs when foreground changes, but only acts when the window has left the foreground.
    LaunchedEffect(foreground) { if (!foreground) clearPressedShortcuts(pressedShortcuts) }
    LaunchedEffect(features.instantNavigation) { endInstantNavigation(features) }
    LaunchedEffect(playbackIssue.value, player.value.currentTrack?.id) { clearInterruptingIssue(playbackIssue, services, player) }
    val assistantTask = features.assistant?.state?.collectAsState()?.value
    LaunchedEffect(assistantTask?.task?.running) { reloadLibraryIfIdle(assistantTask, features, initialLoadInProgress) }
    // The automatic action is the first whose kind does not start with suggest_. For example,
    // kinds [suggest_x, download] select download. Keying by id runs each action only once, unless
    // the id changes.
    val automaticAction = assistantTask?.actions?.firstOrNull { !it.kind.startsWith("suggest_") }
    LaunchedEffect(automaticAction?.id) { runAutomaticAction(automaticAction, features, services) }
    LaunchedEffect(destination.value, player.value.currentTrack?.id) { persistAndSyncMusicAssistant(persistence, services, player, destination) }
    // The session's cleanup runs when this effect is disposed, which happens when App leaves
    // composition.
    DisposableEffect(session) { SessionDisposer(session) }
    // Registers shutdown work with the lifetime: close persistence, stop the tasks, and on
    // completion finish feature saving before joining the tasks. ResourceDisposer is this effect's
    // disposal result.
    DisposableEffect(playback) {
        applicationLifetime.register("persistence") { closePersistence(persistence) }
        applicationLifetime.registerStop("tasks", closeTasksAction(tasks))
        applicationLifetime.registerCompletion("tasks") { finishFeaturePersistence(features); joinTasks(tasks) }
        ResourceDisposer(playback, applicationLifetime)
    }

    // The theme follows the saved theme mode, the system reduce-motion setting and whether the
    // window is in the foreground.
    ResonanceTheme(appearance.preferences.themeMode, services.systemReduceMotion, foreground) {
        // While a tutorial step shows, Esc pauses it (TutorialCoach) rather than going back on the page underneath.
        CompositionLocalProvider(LocalMusicFeatures provides features, LocalTutorial provides tutorial, LocalAppearanceController provides appearance, LocalBackHandlerActive provides (tutorial.step == null)) {
            // Everything in this block is the window's content. FloatingLyricsHost below sits
            // outside windowHost but still inside the theme and the composition locals.
            windowHost {
                // Both handlers are remembered with the content and share pressedShortcuts.
                val playbackShortcuts = remember { PlaybackShortcutHandler(services, features, pressedShortcuts, playback, session, player) }
                val searchShortcut = remember { SearchShortcutHandler(pressedShortcuts, services, features, destination) }
                Box(
                    Modifier.fillMaxSize().background(ResonanceColors.canvas)
                        // Focus lost with a removed control (a page's button, a closed file dialog) comes back here for the shortcuts.
                        .onFocusChanged { if (!it.hasFocus) keyboardFocus.requestFocus() }
                        .focusRequester(keyboardFocus).focusable()
                        .onPreviewKeyEvent { event ->
                            if (event.type == KeyEventType.KeyUp) pressedShortcuts.remove(event.key)
                            // A focused text field holds an input session; its Space is typed, not play/pause.
                            val typing = event.key == Key.Spacebar && java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner?.inputMethodRequests != null
                            // KeyUp removal happens before the handlers run. The search shortcut
                            // is tried first, and playback sees the event only if search did not
                            // handle it. Returning true consumes the event. A Space typed into a
                            // text field returns false, so the field still gets it.
                            !typing && (searchShortcut(event) || playbackShortcuts(event))
                        },
                ) {
                    // Collapsing always returns to Library. For example, opening the player from
                    // Settings and closing it lands on Library, not Settings.
                    PlayerExpansionLayout(
                        expanded = destination.value == LibraryDestination.Playing,
                        track = player.value.currentTrack,
                        onExpandedChange = { destination.value = if (it) LibraryDestination.Playing else LibraryDestination.Library },
                        background = {
                            Row(Modifier.fillMaxSize()) {
                                // The rail scrolls so all 18 entries stay reachable.
                                NavigationRail(Modifier.fillMaxHeight().verticalScroll(rememberScrollState())) {
                                    // Only the Tasks entry carries a tutorial target.
                                    destinationItems.forEach { item ->
                                        NavigationRailItem(
                                            selected = destination.value == item.destination,
                                            modifier = if (item.destination == LibraryDestination.Tasks) Modifier.tutorialTarget(TutorialTarget.Tasks) else Modifier,
                                            onClick = { destination.value = item.destination },
                                            icon = { Icon(item.icon, contentDescription = item.label) },
                                            label = { Text(item.label) },
                                        )
                                    }
                                }
                                Column(Modifier.fillMaxSize()) {
                                    // weight(1f) gives the page all the height above the mini
                                    // player bar.
                                    Box(Modifier.weight(1f).fillMaxWidth()) {
                                        val back = { destination.value = LibraryDestination.Library }
                                        // Returns Unit, not the launched Job, so the lambda fits a
                                        // Boolean-to-Unit callback.
                                        val runImport = { convert: Boolean ->
                                            tasks.scope.launch {
                                                importMusic(convert, musicImport, operationInProgress, syncInProgress, playlists, importedTracks, persistence, services, previewMode, destination, importMessage)
                                            }
                                            Unit
                                        }
                                        // Library, and Playing as well, fall to the else branch.
                                        // While the player is expanded, the library stays as the
                                        // background page.
                                        when (destination.value) {
                                            LibraryDestination.Tutorial -> TutorialScreen(compact = false, onBack = back)
                                            LibraryDestination.Assistant -> AssistantScreen(compact = false, onBack = back)
                                            LibraryDestination.Tasks -> MusicTasksScreen(compact = false, onBack = back)
                                            LibraryDestination.Recommendations -> RecommendationsScreen(compact = false, onBack = back)
                                            LibraryDestination.RecommendationHistory -> RecommendationHistoryScreen(compact = false, onBack = back)
                                            LibraryDestination.Sources -> MusicSourcesScreen(compact = false, onBack = back)
                                            LibraryDestination.Storage -> MusicStorageScreen(compact = false, onBack = back)
                                            LibraryDestination.Discover -> DiscoverScreen(compact = false, onBack = back)
                                            // The trailing callback passes the Settings screen's
                                            // value on to applyAutoLoudness, together with the
                                            // playback store and the active playlist id.
                                            LibraryDestination.Settings -> SettingsScreen(compact = false, onBack = back) { applyAutoLoudness(services, it, playback, activePlaylistId) }
                                            LibraryDestination.Profile -> ProfileScreen(compact = false, onBack = back)
                                            LibraryDestination.About -> AboutScreen(compact = false, onBack = back)
                                            LibraryDestination.AudioHelp -> AudioHelpScreen(compact = false, onBack = back)
                                            // The screen shows busy when either an import or a
                                            // sync is running.
                                            LibraryDestination.Import -> ImportScreen(
                                                false, back, services, operationInProgress.value || syncInProgress.value != null, importMessage.value, runImport,
                                            )
                                            // The archive screen writes the sync progress and
                                            // result states itself. Each action it requests runs
                                            // on tasks.scope.
                                            LibraryDestination.PlaylistArchive -> PlaylistArchiveScreen(
                                                false, back, services, playlists.value, selectedPlaylistId.value, operationInProgress.value,
                                                syncInProgress, showSyncProgress, syncResult,
                                            ) { action, id ->
                                                tasks.scope.launch {
                                                    runSyncAction(
                                                        action, services, id, persistence, importMessage, importedTracks, playlists, selectedPlaylistId,
                                                        preferences, syncResult, syncInProgress, showSyncProgress, previewMode,
                                                    )
                                                }
                                            }
                                            LibraryDestination.SmartManager -> SmartManagerScreen(
                                                importedTracks.value, back,
                                                onApplyTagClean = { drafts ->
                                                    tasks.scope.launch {
                                                        // Drafts are applied one at a time in one coroutine.
                                                        // A draft whose original track id matches no current
                                                        // track is skipped.
                                                        drafts.forEach { draft ->
                                                            importedTracks.value.firstOrNull { it.id == draft.originalTrackId }?.let { track ->
                                                                EditTrackMetadataAndReload(services, track, draft.cleanTitle, draft.cleanArtist, draft.cleanAlbum, features)()
                                                            }
                                                        }
                                                    }
                                                },
                                                onCleanDuplicates = { list ->
                                                    tasks.scope.launch {
                                                        // Duplicate removal gets the operation flag, queue,
                                                        // playlists and tracks so it can update all of them.
                                                        batchDeleteTracks(services, list, operationInProgress, player, importMessage, customQueue, playlists, importedTracks, persistence)
                                                    }
                                                },
                                            )
                                            // Sharing sets shareCard, which opens the share dialog
                                            // below.
                                            LibraryDestination.TasteRadar -> TasteRadarScreen(importedTracks.value, back, { shareCard.value = ShareCardContent.PersonaCard(it) })
                                            else -> LibraryScreen(
                                                importedTracks, playlists, player, session, services, persistence,
                                                operationInProgress, initialLoadInProgress, customQueue,
                                                importMessage, onImport = runImport,
                                            )
                                        }
                                    }
                                    // Tapping the mini player expands the player.
                                    MiniPlayerBar(player.value, playback, session) { destination.value = LibraryDestination.Playing }
                                }
                            }
                        },
                        player = {
                            PlayingScreen(player.value, playback, session, queueState.queue, features, services, activePlaylistId, modeWriter, lyricSession) {
                                // Closing the player returns to Library.
                                destination.value = LibraryDestination.Library
                            }
                        },
                    )
                    // Closing the dialog clears shareCard, which removes it.
                    shareCard.value?.let { ShareCardDialog(it) { shareCard.value = null } }
                    val assistantState = features.assistant?.state?.collectAsState()?.value
                    // The screenshot dialog is hidden only for the draft whose id matches
                    // hiddenScreenshotDraftId. A later draft with another id shows again.
                    assistantState?.screenshotDraft?.takeIf { it.id != features.hiddenScreenshotDraftId }?.let { ScreenshotImportDialog(it) }
                    // The video import dialog needs an assistant and the showVideoImport flag.
                    features.assistant?.takeIf { features.showVideoImport }?.let { VideoImportDialog(features, it) }
                    // The dialog stays open while pendingRestore is set, and closing it clears
                    // that value.
                    pendingRestore.value?.let { pending ->
                        FrostedAlertDialog(
                            onDismissRequest = { pendingRestore.value = null },
                            title = { Text("找不到音频文件") },
                            text = { Text("「${pending.track.title}」的音频文件已移动或删除，可以选择新的文件重新定位。") },
                            confirmButton = {
                                androidx.compose.material3.TextButton({
                                    // The relocation runs on tasks.scope with the pending restore,
                                    // the session and the player, so the stored track can be
                                    // played again.
                                    tasks.scope.launch { replaceTrackAudio(services, pending.track, features, pending, pendingRestore, session, player) }
                                }) { Text("重新定位") }
                            },
                            dismissButton = {
                                Row {
                                    // The re-download button shows only when the track's id is
                                    // among the released downloads. The == true check handles a
                                    // missing assistant state.
                                    if (assistantState?.releasedDownloadIds?.contains(pending.track.id) == true) {
                                        androidx.compose.material3.TextButton({
                                            tasks.scope.launch {
                                                // This call finishes before the message line below
                                                // runs.
                                                restoreDownloadedTrack(services, pending.track, features, pending, pendingRestore, session, player)
                                                // A failure leaves the dialog open and its outcome in features.message, shown here.
                                                importMessage.value = features.message.takeIf { pendingRestore.value != null }
                                            }
                                        }) { Text("重新下载") }
                                    }
                                    // Cancel drops the pending restore and takes no other action.
                                    androidx.compose.material3.TextButton({ pendingRestore.value = null }) { Text("取消") }
                                }
                            },
                        )
                    }
                    // The tutorial dialogs wait until the initial load has finished.
                    TutorialDialogs(tutorial, ready = !initialLoadInProgress.value)
                    TutorialCoach(tutorial)
                    (importMessage.value ?: playbackIssue.value?.message)?.let { message ->
                        Snackbar(
                            Modifier.align(Alignment.BottomCenter).padding(16.dp),
                            action = {
                                androidx.compose.material3.TextButton({
                                    // An import message is shown before a playback issue, so the
                                    // first tap clears the message. If an issue is also set, it
                                    // then takes its place in the snackbar.
                                    if (importMessage.value != null) importMessage.value = null else playbackIssue.value = null
                                }) { Text("知道了") }
                            },
                        ) { Text(message) }
                    }
                }
            }
            // Ready lyrics are swapped for their translation when one exists. Every other state
            // passes through unchanged.
            val floating = features.lyrics.let { state -> if (state is LyricsUiState.Ready) LyricsUiState.Ready(features.translatedLyrics(state.lyrics) ?: state.lyrics) else state }
            // The play control asks for the opposite of isPlaying. Previous and next move one
            // place back or forward in the queue.
            FloatingLyricsHost(
                player.value, floating, features.settings, features::save, { playback.requestPlaying(!player.value.isPlaying) },
                { session.moveInQueue(-1) }, { session.moveInQueue(1) },
            )
        }
    }
}
