/*
 * Converts music feature settings and tracks to and from org.json objects. settings() reads stored
 * JSON, falling back to a default for any missing or unknown field and clamping numbers into fixed
 * ranges. encode() writes the same keys, and settings() reads them back. Secret strings pass
 * through a caller-supplied encrypt on write and decrypt on read; both default to identity, so
 * callers must pair them consistently. The track functions map each Track to short keys and back,
 * and tracks() decodes an array while dropping entries that fail.
 */
package com.velvonor.player.features

import com.velvonor.player.model.AiConnection
import com.velvonor.player.model.AiProvider
import com.velvonor.player.model.LyricDisplay
import com.velvonor.player.model.MusicFeatureSettings
import com.velvonor.player.model.RecommendationMode
import com.velvonor.player.model.ScreenshotRecognition
import com.velvonor.player.model.Track
import org.json.JSONArray
import org.json.JSONObject

internal object MusicFeatureCodec {
    /**
     * Enum fields match stored names exactly, and an unknown name falls back to a fixed default.
     * Numbers are clamped after reading, so a stored intervalHours of 0 becomes 1 and one of 500
     * becomes 168. decrypt is applied only to connection keys, bilibiliCookie and speechApiKey.
     */
    fun settings(json: JSONObject?, decrypt: (String) -> String = { it }): MusicFeatureSettings {
        // Null input returns every default from the MusicFeatureSettings constructor.
        if (json == null) return MusicFeatureSettings()
        // Entries that are not objects, or that name no known AiProvider, are dropped. If the
        // array is missing or nothing survives, the default settings' connections are used.
        val connections = json.optJSONArray("connections")?.let { a ->
            (0 until a.length()).mapNotNull { i ->
                val j = a.optJSONObject(i) ?: return@mapNotNull null
                val provider = AiProvider.entries.firstOrNull { it.name == j.optString("provider") } ?: return@mapNotNull null
                // A missing baseUrl or model takes the provider's own url or defaultModel. vision
                // defaults to true for every provider except DeepSeek.
                AiConnection(provider, j.optString("baseUrl", provider.url), j.optString("model", provider.defaultModel), decrypt(j.optString("key")), j.optBoolean("vision", provider != AiProvider.DeepSeek))
            }
        }?.takeIf { it.isNotEmpty() } ?: MusicFeatureSettings().connections
        return MusicFeatureSettings(
            connections = connections,
            assistantProvider = AiProvider.entries.firstOrNull { it.name == json.optString("assistant") } ?: AiProvider.Qwen,
            visionProvider = AiProvider.entries.firstOrNull { it.name == json.optString("vision") } ?: AiProvider.Qwen,
            recommendationsEnabled = json.optBoolean("recommendationsEnabled"),
            backgroundRecommendations = json.optBoolean("backgroundRecommendations"),
            intervalHours = json.optInt("intervalHours", 24).coerceIn(1, 168),
            recommendationCount = json.optInt("recommendationCount", 5).coerceIn(1, 30),
            monthlyTokenLimit = json.optLong("monthlyTokenLimit", 1_000_000L).coerceIn(10_000L, 100_000_000L),
            floatingLyrics = json.optBoolean("floatingLyrics"),
            floatingLyricsLocked = json.optBoolean("floatingLyricsLocked"),
            floatingLyricsSize = json.optInt("floatingLyricsSize", 24).coerceIn(14, 56),
            translationLanguage = json.optString("translationLanguage", "中文").take(40),
            lyricDisplay = LyricDisplay.entries.firstOrNull { it.name == json.optString("lyricDisplay") } ?: LyricDisplay.Bilingual,
            bilibiliCookie = decrypt(json.optString("bilibiliCookie")),
            speechApiKey = decrypt(json.optString("speechApiKey")),
            speechUrl = json.optString("speechUrl", "wss://dashscope.aliyuncs.com/api-ws/v1/inference"),
            monthlySpeechSeconds = json.optInt("monthlySpeechSeconds", 3600).coerceIn(60, 360_000),
            screenshotRecognition = ScreenshotRecognition.entries.firstOrNull { it.name == json.optString("screenshotRecognition") } ?: ScreenshotRecognition.LocalOcr,
            recommendationMode = RecommendationMode.entries.firstOrNull { it.name == json.optString("recommendationMode") } ?: RecommendationMode.Source,
            recommendationCooldownDays = json.optInt("recommendationCooldownDays", 7).coerceIn(1, 365),
            temporaryStorageMb = json.optInt("temporaryStorageMb", 512).coerceIn(64, 8192),
            preserveOriginalAudio = json.optBoolean("preserveOriginalAudio", true),
            bilibiliFallback = json.optBoolean("bilibiliFallback", true),
            preferredBilibiliUids = json.optString("preferredBilibiliUids").take(500),
            recommendationsUnmeteredOnly = json.optBoolean("recommendationsUnmeteredOnly"),
            assistantWebSearchEnabled = json.optBoolean("assistantWebSearchEnabled", true),
        )
    }

    /**
     * Connection strings are trimmed before storage, and the key is encrypted after trimming.
     * Several fields are clamped here with the same bounds settings() uses. monthlyTokenLimit,
     * monthlySpeechSeconds and speechUrl are written as they are, and only monthlyTokenLimit and
     * monthlySpeechSeconds are clamped when read back.
     */
    fun encode(s: MusicFeatureSettings, encrypt: (String) -> String = { it }) = JSONObject()
        .put("connections", JSONArray(s.connections.map {
            JSONObject().put("provider", it.provider.name).put("baseUrl", it.baseUrl.trim()).put("model", it.model.trim()).put("key", encrypt(it.apiKey.trim())).put("vision", it.vision)
        }))
        .put("assistant", s.assistantProvider.name).put("vision", s.visionProvider.name)
        .put("recommendationsEnabled", s.recommendationsEnabled).put("backgroundRecommendations", s.backgroundRecommendations)
        .put("intervalHours", s.intervalHours.coerceIn(1, 168)).put("recommendationCount", s.recommendationCount.coerceIn(1, 30))
        .put("monthlyTokenLimit", s.monthlyTokenLimit)
        .put("floatingLyrics", s.floatingLyrics).put("floatingLyricsLocked", s.floatingLyricsLocked).put("floatingLyricsSize", s.floatingLyricsSize.coerceIn(14, 56))
        .put("translationLanguage", s.translationLanguage.take(40)).put("lyricDisplay", s.lyricDisplay.name)
        .put("bilibiliCookie", encrypt(s.bilibiliCookie)).put("speechApiKey", encrypt(s.speechApiKey))
        .put("speechUrl", s.speechUrl).put("monthlySpeechSeconds", s.monthlySpeechSeconds)
        .put("screenshotRecognition", s.screenshotRecognition.name).put("recommendationMode", s.recommendationMode.name)
        .put("recommendationCooldownDays", s.recommendationCooldownDays.coerceIn(1, 365))
        .put("temporaryStorageMb", s.temporaryStorageMb.coerceIn(64, 8192)).put("preserveOriginalAudio", s.preserveOriginalAudio)
        .put("bilibiliFallback", s.bilibiliFallback).put("preferredBilibiliUids", s.preferredBilibiliUids.take(500))
        .put("recommendationsUnmeteredOnly", s.recommendationsUnmeteredOnly)
        .put("assistantWebSearchEnabled", s.assistantWebSearchEnabled)

    /**
     * Keys differ from property names: durationText goes under duration, artworkSeed under seed
     * and sourceUri under source. The reader below uses these same keys, so renaming one here
     * breaks decoding of stored tracks.
     */
    fun track(t: Track) = JSONObject().put("id", t.id).put("title", t.title).put("artist", t.artist)
        .put("album", t.album).put("duration", t.durationText).put("seed", t.artworkSeed)
        .put("favorite", t.isFavorite).put("source", t.sourceUri).put("artwork", t.artworkPath).put("mime", t.mimeType)

    /**
     * id and title are read with getString, so a missing one throws; tracks() catches that and
     * skips the entry. source and artwork become null when blank or equal to the text null, which
     * covers a stored JSON null read through optString.
     */
    fun track(j: JSONObject) = Track(
        j.getString("id"), j.getString("title"), j.optString("artist", "未知歌手"),
        j.optString("album", "本地音乐"), j.optString("duration", "0:00"), j.optInt("seed"),
        j.optBoolean("favorite"), j.optString("source").takeIf { it.isNotBlank() && it != "null" },
        j.optString("artwork").takeIf { it.isNotBlank() && it != "null" }, j.optString("mime", "audio/mpeg"),
    )

    /**
     * A null array yields an empty list. Each element is decoded on its own inside runCatching, so
     * one bad entry, such as a non-object or one without an id, is skipped and the rest still
     * load.
     */
    fun tracks(a: JSONArray?) = a?.let { arr -> (0 until arr.length()).mapNotNull { i -> runCatching { track(arr.getJSONObject(i)) }.getOrNull() } }.orEmpty()
}
