/*
 * Converts screenshot-import drafts to and from JSON under one set of size limits. Decoding
 * rebuilds a draft and then runs it back through encoding, so both directions reject the same
 * inputs.
 */
package com.velvonor.player.features

import com.velvonor.player.model.ScreenshotImportDraft
import com.velvonor.player.model.ScreenshotPlaylistDraft
import com.velvonor.player.model.SongRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Rejects blank or over-100-character ids, zero or more than 20 playlists, names over 80, more
 * than 300 tracks per list and fields over 180 characters. Selections must be index keys like
 * "1:4", the fifth song of the second list, while recognition is truncated to 300.
 */
object ScreenshotDraftCodec { fun encode(draft: ScreenshotImportDraft): JSONObject { require(draft.id.isNotBlank() && draft.id.length <= 100); require(draft.playlists.size in 1..20 && draft.playlists.all { it.name.length <= 80 && it.tracks.size <= 300 && it.tracks.all { s -> s.title.length <= 180 && s.artist.length <= 180 && s.album.length <= 180 } }); val keys = draft.playlists.flatMapIndexed { p, pl -> pl.tracks.indices.map { "$p:$it" } }.toSet(); require(draft.selectedTracks == null || draft.selectedTracks.all { it in keys }); return JSONObject().put("id", draft.id).put("recognition", draft.recognition.take(300)).put("playlists", JSONArray(draft.playlists.map { pl -> JSONObject().put("name", pl.name).put("tracks", JSONArray(pl.tracks.map { s -> JSONObject().put("title", s.title).put("artist", s.artist).put("album", s.album) })) })).also { j -> draft.selectedTracks?.let { j.put("selected", JSONArray(it.toList())) } } }
    // The decoded draft is re-encoded to run the same validation; any failure yields null.
    fun decode(json: JSONObject?): ScreenshotImportDraft? = if (json == null) null else runCatching { val arr = json.getJSONArray("playlists"); require(arr.length() in 1..20); ScreenshotImportDraft(json.getString("id"), (0 until arr.length()).map { i -> val pl = arr.getJSONObject(i); val tracks = pl.getJSONArray("tracks"); require(tracks.length() <= 300); ScreenshotPlaylistDraft(pl.getString("name"), (0 until tracks.length()).map { j -> val s = tracks.getJSONObject(j); SongRequest(s.getString("title"), s.getString("artist"), s.optString("album")) }) }, json.optString("recognition"), json.optJSONArray("selected")?.let { a -> (0 until a.length()).map { a.getString(it) }.toSet() }).also { encode(it) } }.getOrNull() }
