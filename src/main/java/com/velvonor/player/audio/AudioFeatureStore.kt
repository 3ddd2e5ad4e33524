/*
 * Keeps per-track audio features in a concurrent map backed by audio-features.json. The
 * constructor loads the file once; put writes the file and then the map, while get and getAll read
 * only the map.
 */
package com.velvonor.player.audio

import com.velvonor.player.features.MusicJsonStore
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class AudioFeatureStore(storageDir: Path) {
    private val store = MusicJsonStore(storageDir, "audio-features.json")
    private val memory = ConcurrentHashMap<String, AudioFeatures>()
    init {
        val json = store.read()
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val item = json.optJSONObject(key) ?: continue
            val bpm = item.optInt("bpm", 0)
            // Non-object entries and bpm outside 0..240 are skipped; a missing bpm reads as 0 and
            // is kept.
            if (bpm in 0..240) memory[key] = AudioFeatures(key, bpm, item.optInt("energy", 0), item.optLong("calculatedAt", 0), item.optString("revision"))
        }
    }
    fun get(trackId: String) = memory[trackId]
    fun getAll(): Map<String, AudioFeatures> = memory.toMap()
    fun put(features: AudioFeatures) {
        store.update { json -> json.put(features.trackId, JSONObject()
            .put("bpm", features.bpm)
            .put("energy", features.energy)
            .put("calculatedAt", features.calculatedAt)
            .put("revision", features.revision)) }
        memory[features.trackId] = features
    }
}
