package com.velvonor.player.features

import com.velvonor.player.lyrics.AudioLyricAlignment
import com.velvonor.player.lyrics.GeneratedLyricsStore
import com.velvonor.player.lyrics.LrclibLyricsRepository
import com.velvonor.player.lyrics.SpeechLyricsTransport
import com.velvonor.player.model.AiProvider
import com.velvonor.player.model.ImportProgress
import com.velvonor.player.model.Lyrics
import com.velvonor.player.model.LyricsFetchResult
import com.velvonor.player.model.MusicFeatureSettings
import com.velvonor.player.model.Track
import com.velvonor.player.platform.MusicAssistantServices
import java.net.URI
import java.nio.file.Files
import java.time.YearMonth
import kotlin.jvm.Volatile

// Generates synchronized lyrics by recognising speech in a track's audio, aligning it with
// the existing lyrics and storing the result.
class JvmMusicAssistant(
    internal val store: MusicJsonStore,
    internal val library: MusicLibraryAccess,
    private val speechClient: SpeechLyricsTransport,
    private val key: String,
) : MusicAssistantServices {
    @Volatile
    internal var cachedSettings: MusicFeatureSettings? = null
    private val lyricsRepository = LrclibLyricsRepository()

    private suspend fun generateLyricsInternal(track: Track, lyrics: Lyrics?): Lyrics = step(
            "同步歌词 · ${track.title}",
            "syncLyrics",
            track.id
        ) {
            // Lyrics already generated for this track are returned before any key check, quota
            // charge or audio work.
            cachedSynchronizedLyrics(track)?.let { return@step it }
            val configuration = cachedSettings ?: settings()
            val speechKey = configuration.speechApiKey.ifBlank {
                configuration.connections.firstOrNull {
                    it.provider == AiProvider.Qwen && it.configured
                }?.apiKey.orEmpty()
            }
            // A blank speech key falls back to the first configured Qwen connection's key; if both
            // are blank this fails before any audio is prepared.
            require(speechKey.isNotBlank()) { "请先在设置配置百炼语音 Key 或千问 Key" }
            val speechEndpoint = runCatching { URI(configuration.speechUrl) }.getOrNull()
            // Only a wss address with a host and no user info or query string is accepted.
            require(speechEndpoint?.scheme == "wss" && speechEndpoint.host != null &&
                speechEndpoint.userInfo == null && speechEndpoint.rawQuery == null) {
                "请填写有效的 WSS 语音接口地址"
            }
            val staging = store.directory.resolve("speech-staging")
            Files.createDirectories(staging)
            val source = Files.createTempFile(staging, "lyrics-", ".pcm")
            try {
                status(ImportProgress("准备识别音频", track.title))
                library.prepareSpeechAudio(track, source)
                val audioBytes = Files.size(source)
                // Duration in whole seconds, rounded up, at 32,000 bytes of audio per second.
                val durationSeconds = ((audioBytes + 31_999) / 32_000).toInt()
                require(durationSeconds in 1..1_800) { "仅支持 30 分钟以内的非空歌曲" }
                val usageKey = "speech.${YearMonth.now()}"
                // Count this track against the monthly speech quota.
                store.update { root ->
                    val used = root.optInt(usageKey)
                    // Widening to Long keeps the sum from overflowing Int before the limit check;
                    // on failure nothing is written and the quota stays unchanged.
                    check(used.toLong() + durationSeconds <= configuration.monthlySpeechSeconds) { "超过本月语音处理上限，请在设置调整" }
                    root.put(usageKey, used + durationSeconds)
                }
                restoreState()
                val recognized = speechClient.recognize(
                    speechKey,
                    configuration.speechUrl,
                    source,
                    ::status
                )
                // Without passed-in lyrics, only a cached found result is used; otherwise
                // alignment gets null.
                val plainLyrics = lyrics ?: (lyricsRepository.readCache(track) as? LyricsFetchResult.Found)?.lyrics
                status(ImportProgress("对齐歌词并保存", track.title))
                val aligned = AudioLyricAlignment.align(plainLyrics, recognized)
                val durationMs = durationSeconds * 1_000L
                // Every aligned line must fall between zero and the rounded-up audio length, so a
                // bad recognition throws instead of replacing stored lyrics.
                require(aligned.isNotEmpty() && aligned.all { it.timestampMs in 0..durationMs }) { "识别时间轴无效，原歌词已保留" }
                Lyrics(
                    track.id,
                    aligned,
                    true,
                    false,
                    "音频识别 · Paraformer"
                ).also {
                    GeneratedLyricsStore.write(store.directory.resolve("generated-lyrics"), track, it, plainLyrics)
                }
            } finally {
                // The staged audio file is removed whether recognition, alignment or saving
                // succeeds or throws.
                Files.deleteIfExists(source)
            }
        }
    }
