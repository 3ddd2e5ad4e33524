package com.velvonor.player.features

import com.velvonor.player.model.MediaOrigin
import com.velvonor.player.model.SourceSong
import com.velvonor.player.model.Track
import com.velvonor.player.platform.MusicAssistantServices
import org.json.JSONObject

class JvmMusicAssistant(private val store: MusicJsonStore) : MusicAssistantServices {
    private val library = MusicLibraryAccess.Native.apply { setRoot(store.audioDir()) }
    private val managedStorage = ManagedMusicStorage(store)
    private var recommendationAcquiring = false

    private suspend fun recordOrigin(track: Track, origin: MediaOrigin) {
        // Tracks registered while a recommendation is being acquired are stored as not acquired;
        // every other registration counts as acquired.
        managedStorage.register(track, acquired = !recommendationAcquiring)
        val measured = library.audioInfo(track)
        // Measured values win only when the probe reported something positive
        val adjusted = origin.copy(
            bitrate = measured.bitrate.takeIf { it > 0 } ?: origin.bitrate,
            sampleRate = measured.sampleRate.takeIf { it > 0 } ?: origin.sampleRate,
            channels = measured.channels.takeIf { it > 0 } ?: origin.channels
        )
        // Timestamp and latest track id are overwritten, while the measured event is appended, so
        // history accumulates but only the newest playback is current.
        store.update {
            val next = next()
            next.put("latestTrackId", track.identity)
            next.put("playedAt", System.currentTimeMillis())
            events().put(JSONObject().put("type", "playback_measured").put("track", track.identity).put("origin", adjusted.toJson()))
        }
        // Runs after the store update so the restored state reflects this playback.
        restoreState()
    }

    private suspend fun importSourceInternal(input: SourceSong, playlistId: String): Track {
        val args = JSONObject().put("sourceId", input.sourceId).put("song", JSONObject(input.raw)).put("playlistId", playlistId)
        // Import runs as a tracked "source" step; args carry the raw song JSON for that record.
        return step("下载 · ${input.artist} - ${input.title}", "source", args = args) { importSourceAudio(input, playlistId) }
    }

}
