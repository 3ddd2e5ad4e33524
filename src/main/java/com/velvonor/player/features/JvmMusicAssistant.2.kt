package com.velvonor.player.features

import com.velvonor.player.ai.DeepSeekWebResearch
import com.velvonor.player.ai.MusicAiClient
import com.velvonor.player.ai.MusicAiTransport
import com.velvonor.player.ai.MusicWebResearch
import com.velvonor.player.audio.AudioFeatureStore
import com.velvonor.player.enrich.AlbumCoverRepository
import com.velvonor.player.enrich.MusicArtworkSource
import com.velvonor.player.lyrics.LrclibLyricsRepository
import com.velvonor.player.lyrics.ParaformerLyricsClient
import com.velvonor.player.lyrics.SpeechLyricsTransport
import com.velvonor.player.media.BilibiliClient
import com.velvonor.player.media.BilibiliLoginService
import com.velvonor.player.media.MusicVideoSource
import com.velvonor.player.media.PublicSongMetadataLookup
import com.velvonor.player.media.SongMetadataLookup
import com.velvonor.player.model.AudioAnalysisStatus
import com.velvonor.player.model.LyricsFetchResult
import com.velvonor.player.model.MusicAssistantState
import com.velvonor.player.model.MusicFeatureSettings
import com.velvonor.player.model.MusicTaskOutcome
import com.velvonor.player.model.MusicTrackMessage
import com.velvonor.player.model.RecommendationMode
import com.velvonor.player.model.SourceSong
import com.velvonor.player.model.Track
import com.velvonor.player.ocr.ScreenshotOcr
import com.velvonor.player.platform.MusicAssistantServices
import com.velvonor.player.sources.MusicSourceRegistry
import java.nio.file.Path
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.json.JSONObject

class JvmMusicAssistant(val store: MusicJsonStore, private val musicDirectory: Path, val library: MusicLibraryAccess, private val encrypt: (String) -> String = { it }, private val decrypt: (String) -> String = { it }, private val client: MusicAiTransport = MusicAiClient(), videoSource: MusicVideoSource? = null, private val artworkSource: MusicArtworkSource = AlbumCoverRepository(store), private val speechClient: SpeechLyricsTransport = ParaformerLyricsClient(), private val lyricSource: (suspend (Track) -> LyricsFetchResult)? = null, private val biliLogin: BilibiliLoginService = BilibiliLoginService(), private val screenshotOcr: ScreenshotOcr? = null, private val songMetadata: SongMetadataLookup = PublicSongMetadataLookup(), private val autoInstallBuiltinSources: Boolean = false, val webResearch: MusicWebResearch = DeepSeekWebResearch()) : MusicAssistantServices {
    // Every instance opened on the same normalized store directory shares one mutex, request
    // mutex, state flow and active job slot through the companion maps, so two assistants over one
    // directory see and serialize the same work.
    private val key = store.directory.toAbsolutePath().normalize().toString(); private val mutex = locks.getOrPut(key) { Mutex() }; private val requestMutex = requestLocks.getOrPut(key) { Mutex() }; private val mutableState = states.getOrPut(key) { MutableStateFlow(MusicAssistantState()) }; override val state: StateFlow<MusicAssistantState> = mutableState; private val activeJob = activeJobs.getOrPut(key) { AtomicReference() }; @Volatile private var cachedSettings: MusicFeatureSettings? = null; private val bili = videoSource ?: BilibiliClient { cachedSettings?.bilibiliCookie.orEmpty() }; private var validatedBpms: Map<String, Int> = emptyMap(); private val audioFeatures by lazy { AudioFeatureStore(store.directory) }; private val journal = MusicTaskJournal(store); private val activeStep = ThreadLocal<ActiveStep>(); private var lastPersistedStage = ""; private val lyricsRepository = LrclibLyricsRepository(store.directory.parent.resolve("lyrics-cache")); internal var sources = MusicSourceRegistry(store); private val managedStorage = ManagedMusicStorage(store, musicDirectory, library); private var uiContext = JSONObject(); private val sourceSearchResults = LinkedHashMap<String, SourceSong>()
    // Startup runs only when builtin sources are auto-installed; state is restored after the
    // sources exist, and a failed install leaves startup without restored state.
    private val builtinStartup: Deferred<Unit>? = if (autoInstallBuiltinSources) CoroutineScope(Dispatchers.IO).async {
        try {
            sources.ensureBuiltinSources()
            restoreState()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the startup job still stops when its scope is cancelled;
            // only ordinary failures are swallowed.
            throw e
        } catch (e: Exception) {
            // a failed builtin source install leaves startup without restored state
        }
    } else null; companion object {
        /**
         * These maps are never cleared, so state and locks for a directory outlive every assistant
         * created for it.
         */
        private val locks = ConcurrentHashMap<String, Mutex>(); private val requestLocks = ConcurrentHashMap<String, Mutex>(); private val activeJobs = ConcurrentHashMap<String, AtomicReference<Job?>>(); private val states = ConcurrentHashMap<String, MutableStateFlow<MusicAssistantState>>()
    }

    override suspend fun refreshAudioFeatures(tracks: List<Track>): Unit = withContext(Dispatchers.IO) {
        audioFeatures.refresh(tracks)
    }

    override suspend fun analyzeAudioFeatures(tracks: List<Track>): Unit = task("本地节拍分析") {
    // Tracks are deduplicated by identity, and any track that already has stored analysis is
    // skipped, so repeated calls only analyze what is new.
    val targets = tracks.distinctBy(Track::identity)
        .filter { store.analysisDpcm(it.identity) == null }
    if (targets.isEmpty()) update { it.copy(tracks = tracks) }
    else {
        val available = SystemAudioDecoder().available()
        // Before analysis starts, each target's earlier failed and skipped entries are removed, so
        // a retried track does not keep reporting its previous result.
        targets.forEach { mutableState.update { old ->
            old.copy(tracks = tracks, audioAnalysis = AudioAnalysisStatus(
                total = targets.size,
                failed = old.audioAnalysis.failed.filterNot { entry -> entry.identity == it.identity },
                skipped = old.audioAnalysis.skipped.filterNot { entry -> entry.identity == it.identity }
            )) } }
        // Without a system decoder nothing is decoded; each target records the attempt and is
        // reported as skipped rather than failed.
        if (!available) {
            targets.forEach { store.recordAnalysisAttempt(it.identity, "当前 JVM 没有系统音频解码器，不生成临时解码缓存") }
            update { it.copy(tracks = tracks, audioAnalysis = AudioAnalysisStatus(skipped = targets.map { track -> MusicTrackMessage(track.identity, track.title, "当前 JVM 没有系统音频解码器，不生成临时解码缓存") })) }
        } else Graph(tracks, performAudioAnalysis = true).run()
        // Features are refreshed after either branch, so stored results reach the state even when
        // every target was skipped.
        audioFeatures.refresh(tracks)
    }
    }

    // A journal entry still marked Running while no job is active can only be left from an earlier
    // run, so it is marked interrupted before settings are read.
    override suspend fun settings(): MusicFeatureSettings = withContext(Dispatchers.IO) { if (activeJob.get() == null && journal.entries().any { it.outcome == MusicTaskOutcome.Running }) journal.interrupted()
        MusicFeatureCodec.settings(store.read().optJSONObject("settings"), decrypt).also { settings ->
            if (settings.recommendationsEnabled && settings.recommendationMode == RecommendationMode.Ai) store.update { if (!it.has("recommendationLastAttemptAt")) it.put("recommendationLastAttemptAt", System.currentTimeMillis()) }
            // The Bilibili client reads its cookie from this cached value, so it has no cookie
            // until settings have been loaded once.
            cachedSettings = settings; restoreState() }
    }
}
