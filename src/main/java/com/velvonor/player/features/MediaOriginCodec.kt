/*
 * Converts MediaOrigin to and from JSONObject field by field under matching key names, and reads
 * every stored origin from a root object's "mediaOrigins" section. Decoding never fails on a
 * missing key, because each field is read with an opt call that supplies a default.
 */
package com.velvonor.player.features

import com.velvonor.player.model.MediaOrigin
import org.json.JSONObject

internal object MediaOriginCodec {
    fun encode(value: MediaOrigin) = JSONObject()
        .put("source", value.source)
        .put("sourceId", value.sourceId)
        .put("itemId", value.itemId)
        .put("album", value.album)
        .put("albumId", value.albumId)
        .put("version", value.version)
        .put("evidence", value.evidence)
        .put("coverKind", value.coverKind)
        .put("coverSource", value.coverSource)
        .put("format", value.format)
        .put("preserved", value.preserved)
        .put("importedAt", value.importedAt)
        .put("bitrate", value.bitrate)
        .put("sampleRate", value.sampleRate)
        .put("channels", value.channels)

    /**
     * Missing keys fall back to org.json defaults (empty string, false, 0), except version and
     * coverKind, which get their own placeholder text.
     */
    fun decode(value: JSONObject) = MediaOrigin(
        source = value.optString("source"),
        sourceId = value.optString("sourceId"),
        itemId = value.optString("itemId"),
        album = value.optString("album"),
        albumId = value.optString("albumId"),
        version = value.optString("version", "版本未确认"),
        evidence = value.optString("evidence"),
        coverKind = value.optString("coverKind", "待匹配"),
        coverSource = value.optString("coverSource"),
        format = value.optString("format"),
        preserved = value.optBoolean("preserved"),
        importedAt = value.optLong("importedAt"),
        bitrate = value.optLong("bitrate"),
        sampleRate = value.optInt("sampleRate"),
        channels = value.optInt("channels")
    )

    /**
     * A missing or non-object "mediaOrigins" gives an empty map, and any entry whose value is not
     * a JSON object is skipped.
     */
    fun all(root: JSONObject): Map<String, MediaOrigin> = root
        .optJSONObject("mediaOrigins")
        ?.let { objects -> objects.keys().asSequence().mapNotNull { key -> objects.optJSONObject(key)?.let { key to decode(it) } }.toMap() }
        .orEmpty()
}
