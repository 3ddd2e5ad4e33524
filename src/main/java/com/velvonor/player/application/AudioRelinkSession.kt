/*
 * Finds tracks whose audio file cannot be read and relinks them to candidate files. apply reloads
 * the library and rechecks each match against the stored track. It collects a message for each
 * failed match and saves the remaining matches in one batch call, then merges that call's errors
 * with its own.
 */
package com.velvonor.player.application

import com.velvonor.player.model.AudioRelinkMatch
import com.velvonor.player.model.Track
import com.velvonor.player.platform.LibraryServices
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

class AudioRelinkSession(private val services: LibraryServices) {
    suspend fun missing(tracks: List<Track>): List<Track> =
        tracks.filterNot { services.audioFileAvailable(it) }

    suspend fun apply(matches: List<AudioRelinkMatch>): Pair<Int, List<String>> {
        val errors = mutableListOf<String>()
        val current = services.loadLibrary().associateBy { it.id }
        // Only the first match for each track id is kept. A failure adds a "title: message" entry
        // and drops that match instead of stopping the batch.
        val validated = matches.distinctBy { it.track.id }.mapNotNull { match ->
            currentCoroutineContext().ensureActive()
            try {
                val track = current[match.track.id] ?: throw IllegalStateException("歌曲已移出曲库")
                // The stored source must be unchanged and its file still unreadable
                check(track.sourceUri == match.track.sourceUri) { "音频来源已变化，请重新扫描" }
                check(!services.audioFileAvailable(track)) { "音频来源已变化，请重新扫描" }
                val candidateTrack = track.copy(sourceUri = match.candidate.sourceUri)
                check(services.audioFileAvailable(candidateTrack)) { "新文件已不可读取" }
                // The match carries the freshly loaded track, not the caller's copy.
                match.copy(track = track)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                errors += "${match.track.title}：${error.message}"
                null
            }
        }
        // When no match passes, the save is skipped and the count is 0.
        if (validated.isEmpty()) return 0 to errors
        currentCoroutineContext().ensureActive()
        val result = services.saveReplacementAudioBatch(validated)
        return result.first to (errors + result.second)
    }
}
