/*
 * Runs one source search while holding a permit from the shared semaphore, pairing parsed songs
 * with an empty string on success, or an empty list with the source name on failure.
 */
package com.velvonor.player.sources

import com.velvonor.player.model.MusicSourceInfo
import com.velvonor.player.model.SourceSong
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.json.JSONArray

suspend fun MusicSourceRegistry.searchOutcome(
    permits: Semaphore,
    source: MusicSourceInfo,
    query: String,
): Pair<List<SourceSong>, String> = permits.withPermit {
    try {
        // The query is cut to its first 180 characters before being sent.
        MusicSourceRegistry.parseSongs(source.id, call(source.id, "search", JSONArray().put(query.take(180)).put(1).put("music"))) to ""
    } catch (error: Exception) {
        // Cancellation is rethrown so it stops the coroutine instead of being reported as a failed
        // source.
        if (error is CancellationException) throw error
        emptyList<SourceSong>() to source.name
    }
}
