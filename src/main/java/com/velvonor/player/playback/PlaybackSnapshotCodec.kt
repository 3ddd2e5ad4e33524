/*
 * Turns a playback snapshot into a JSON string and back. Encoding clamps progress to the range 0
 * to 1. Decoding rejects the input when parsing fails, the track id is blank or the queue array is
 * missing.
 */
package com.velvonor.player.playback

import org.json.JSONArray
import org.json.JSONObject

object PlaybackSnapshotCodec {
    fun encode(snapshot: PlaybackSnapshot): String = JSONObject().apply {
        put("trackId", snapshot.trackId)
        put("queueIds", JSONArray(snapshot.queueIds))
        put("progress", snapshot.progress.coerceIn(0f, 1f).toDouble())
        put("playlistId", snapshot.playlistId)
    }.toString()

    fun decode(value: String?): PlaybackSnapshot? = try {
        val json = JSONObject(value ?: return null)
        val trackId = json.optString("trackId").takeIf(String::isNotBlank) ?: return null
        val array = json.optJSONArray("queueIds") ?: return null
        // Blank queue entries are dropped, and duplicates keep only their first position.
        val queueIds = (0 until array.length())
            .mapNotNull { index -> array.optString(index).takeIf(String::isNotBlank) }
            .distinct()
        // A missing or non-finite progress value becomes 0.
        val progress = json.optDouble("progress", 0.0)
            .takeIf(Double::isFinite)?.toFloat()?.coerceIn(0f, 1f) ?: 0f
        PlaybackSnapshot(
            trackId,
            queueIds,
            progress,
            json.optString("playlistId").takeIf { it.isNotBlank() && it != "null" },
        )
    } catch (_: Exception) {
        null
    }
}
