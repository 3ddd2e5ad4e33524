package com.velvonor.player.features

import com.velvonor.player.model.Track
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Keeps a track's bpm only when it is positive, has a revision, and the library's audio revision
 * still matches; every other track is dropped.
 */
private suspend fun JvmMusicAssistant.refreshAudioFeatures(tracks: List<Track>) {
    val solved = buildMap {
        tracks.forEach { track ->
            currentCoroutineContext().ensureActive()
            val feature = audioFeatures[track.id] ?: return@forEach
            if (
                feature.bpm <= 0 ||
                feature.revision.isBlank()
            ) {
                return@forEach
            }
            try {
                if (
                    library.audioAvailable(track) &&
                    library.audioRevision(track) ==
                    feature.revision
                ) {
                    put(track.id, feature.bpm)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (ignored: Exception) {
                // Tracks whose audio can't be checked are left out.
            }
        }
    }
    // Replaces the whole map instead of merging, so stale entries disappear.
    validatedBpms = solved
    mutableState.value = mutableState.value.copy(songBpms = solved)
}
