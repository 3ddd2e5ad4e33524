/*
 * SemanticSongSearch turns a one-sentence listening intent into a list of matching tracks from the
 * local library. A blank query shows only a hint screen. Otherwise the query is parsed into an
 * intent of scenes, moods, genres and an optional BPM range. Cached tempo data is then read
 * through the optional assistant from LocalMusicFeatures, and tracks are matched against the
 * intent and those BPMs. The screen shows the recognised intent as PillTag chips, tempo-analysis
 * controls when a BPM range was asked for, and then either the matches or an empty-result message.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.model.SemanticSearchIntentParser
import com.velvonor.player.model.SourceSong
import com.velvonor.player.model.Track
import com.velvonor.player.model.matchLocalSemanticTracks

import java.util.concurrent.CancellationException

/**
 * Shows library tracks relevant to a semantic query.
 */
@Composable
fun SemanticSongSearch(
    query: String,
    libraryTracks: List<Track>,
    onTrackSelected: (Track) -> Unit,
    onDownloadOnline: ((SourceSong) -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // isBlank treats whitespace-only input as empty, and the early return skips parsing, the cache
    // refresh and matching entirely.
    if (query.isBlank()) {
        Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Default.AutoAwesome, null, modifier = Modifier.size(44.dp), tint = ResonanceColors.primary)
                Spacer(Modifier.height(12.dp))
                Text("输入一句话意图找歌", color = ResonanceColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(6.dp))
                Text("例如：“适合下雨天听的安静民谣”、“夜晚散步的轻音乐”", color = ResonanceColors.dim, fontSize = 13.sp)
            }
        }
        return
    }

    // Keyed on the query text, so the intent is parsed again only when the text changes.
    val intent = remember(query) { SemanticSearchIntentParser.parse(query) }
    val features = LocalMusicFeatures.current
    // This is null when there is no features holder or no assistant, and in that case matching
    // always gets an empty BPM map.
    val assistantState = features?.assistant?.state?.collectAsState()?.value
    // Becomes true once the tempo cache read has finished, whether it succeeded or not.
    var cacheInitialized by remember(libraryTracks) { mutableStateOf(false) }
    // The effect is keyed on the track list and the assistant, so a change to either cancels the
    // running refresh and starts a new one.
    LaunchedEffect(libraryTracks, features?.assistant) {
        try {
            features?.assistant?.refreshAudioFeatures(libraryTracks)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            // A read failure only sets a user-facing message, so the screen still renders and
            // matches without tempo data.
            features?.message = "节拍缓存读取失败：${error.message}"
        } finally {
            // The finally block runs on success, failure and cancellation alike, so the flag
            // cannot stay false after any outcome.
            cacheInitialized = true
        }
    }
    // Until the cache read finishes, matching sees no BPMs at all. For example, with
    // cacheInitialized still false, a state that already holds BPMs still yields emptyMap().
    val audioBpms = if (cacheInitialized) assistantState?.audioBpms.orEmpty() else emptyMap()
    // Matching runs again when the intent, the library or the BPM map changes, for example once
    // cacheInitialized flips and the real BPMs appear.
    val matches = remember(intent, libraryTracks, audioBpms) {
        matchLocalSemanticTracks(intent, libraryTracks, audioBpms)
    }
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The chips wrap onto new lines when the intent has more tags than fit in one row.
        FlowRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text("意图识别：", color = ResonanceColors.dim, fontSize = 12.sp)
            intent.scenes.forEach { scene -> PillTag("场景: $scene") }
            intent.moods.forEach { mood -> PillTag("情绪: $mood") }
            intent.genres.forEach { genre -> PillTag("曲风: $genre") }
            // A parsed range of 90..120 is shown as "90-120 BPM".
            intent.bpmRange?.let { range -> PillTag("${range.first}-${range.last} BPM") }
            // This fallback tag appears only when the parser found no scene, mood, genre or BPM
            // range.
            if (intent.scenes.isEmpty() && intent.moods.isEmpty() && intent.genres.isEmpty() && intent.bpmRange == null) {
                PillTag("模糊语义联想")
            }
        }
        if (intent.bpmRange != null) {
            Text("每首分析前90秒，BPM为本地估算；未分析或节拍不明确的歌曲不计入结果。", color = ResonanceColors.muted, fontSize = 13.sp)
            // Progress is shown only while a running task is in the local tempo-analysis stage,
            // and its cancel action calls assistant.cancel().
            assistantState?.task?.takeIf { it.running && it.progress.stage == "本地节拍分析" }?.let { task ->
                MusicTaskProgress(task.progress) { features?.assistant?.cancel() }
            }
            features?.let { controller ->
                val analyzing = assistantState?.task?.running == true
                TextButton(
                    onClick = { controller.launch { controller.assistant?.analyzeAudioFeatures(libraryTracks) } },
                    enabled = !analyzing
                ) {
                    Text(if (analyzing) "正在处理，可在任务列表查看" else "分析本地曲库节拍 · 不联网")
                }
            }
        }
        if (matches.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("本地曲库未命中符合该意图的歌曲，可切换“在线”在歌源中查找", color = ResonanceColors.muted, fontSize = 13.sp)
            }
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each match is a card that says why it matched; a click reports its track.
                semanticTrackItemContent(matches) { match -> onTrackSelected(match.track) }
            }
        }
    }
}

/**
 * PillTag draws a small rounded label with a translucent primary background; clip comes before
 * background so the fill follows the rounded corners.
 */
@Composable
private fun PillTag(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(ResonanceColors.primary.copy(alpha = 0.15f))
            .padding(horizontal = 6.dp, vertical = 3.dp),
        color = ResonanceColors.primary,
        fontSize = 10.sp,
        fontWeight = FontWeight.Medium
    )
}
