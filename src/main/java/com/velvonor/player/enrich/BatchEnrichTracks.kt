/*
 * Runs metadata enrichment over tracks one at a time and adds up what was gained into a report.
 * Each track gets a progress update, goes through enrichTrack (whose status messages go to the
 * same progress listener), and is then compared with its input to count new covers, artist or
 * album fixes, lyrics and AI calls. A changed track is handed to onTrackProcessed as soon as it
 * finishes, before the batch ends.
 */
package com.velvonor.player.enrich

import com.velvonor.player.model.BatchEnrichOptions
import com.velvonor.player.model.BatchEnrichProgress
import com.velvonor.player.model.BatchEnrichReport
import com.velvonor.player.model.DeepSeekConfig
import com.velvonor.player.model.Track
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

suspend fun MetadataEnricher.batchEnrichTracks(
    tracks: List<Track>,
    onProgress: (BatchEnrichProgress) -> Unit,
    options: BatchEnrichOptions,
    config: DeepSeekConfig,
    customLyricsFolder: String,
    onTrackProcessed: suspend (Track) -> Unit
): BatchEnrichReport {
    var lyricsFetchedCount = 0
    var missingCoversCount = 0
    var missingMetadataCount = 0
    var aiCallsMade = 0
    val resultList = mutableListOf<Track>()

    tracks.forEachIndexed { index, track ->
        currentCoroutineContext().ensureActive()
        // Presence is recorded before enrichment so that only fields filled by this run are
        // counted.
        val artistPresent = !track.isMissingArtist()
        val albumPresent = !track.isMissingAlbum()
        
        onProgress(
            BatchEnrichProgress(
                index + 1,
                tracks.size,
                track,
                "正在分析曲目信息…"
            )
        )

        val outcome = enrichTrack(
            track = track,
            options = options,
            deepSeekConfig = config,
            customLyricsFolder = customLyricsFolder,
            onStatus = { status ->
                onProgress(
                    BatchEnrichProgress(
                        index + 1,
                        tracks.size,
                        track,
                        status
                    )
                )
            }
        )

        val enrichedTrack = outcome.track
        if (outcome.aiCalled) {
            aiCallsMade++
        }

        // A cover counts only if one exists afterwards and the artwork path changed, so a track
        // whose existing cover kept its path adds nothing.
        val coverEnriched = !enrichedTrack.isMissingCover() && enrichedTrack.artworkPath != track.artworkPath
        if (coverEnriched) {
            missingCoversCount++
        }

        // Counts only fields that were missing before and are filled now
        val metaEnriched = (!artistPresent && !enrichedTrack.isMissingArtist()) ||
                (!albumPresent && !enrichedTrack.isMissingAlbum())
        if (metaEnriched) {
            missingMetadataCount++
        }

        if (outcome.lyricsFound) {
            lyricsFetchedCount++
        }

        // Only results not equal to the input are forwarded.
        if (enrichedTrack != track) {
            onTrackProcessed(enrichedTrack)
        }

        // Every track is kept, changed or not, in input order.
        resultList.add(enrichedTrack)
    }

    val summary = buildString {
        append("智能补全完成：")
        append("处理 ${tracks.size} 首歌曲，")
        // Zero counts are left out of the summary, but the AI call count is always shown.
        if (missingCoversCount > 0) append("补全 $missingCoversCount 个封面，")
        if (lyricsFetchedCount > 0) append("获取 $lyricsFetchedCount 份歌词，")
        if (missingMetadataCount > 0) append("修正 $missingMetadataCount 条歌手/专辑，")
        append("优先使用公共来源，AI 调用 $aiCallsMade 次。")
    }

    return BatchEnrichReport(
        totalProcessed = tracks.size,
        coversEnriched = missingCoversCount,
        lyricsEnriched = lyricsFetchedCount,
        metadataEnriched = missingMetadataCount,
        aiCallsCount = aiCallsMade,
        updatedTracks = resultList,
        message = summary
    )
}
