/*
 * Returns cached translated lyrics for a language, or null when the entry is missing or unusable.
 */
package com.velvonor.player.features

import com.velvonor.player.model.Lyrics
import com.velvonor.player.model.withTranslation

internal fun cachedTranslation(assistant: JvmMusicAssistant, language: String, lyrics: Lyrics): Lyrics? {
        val target = language.trim().take(40)
        // Every line's text goes into the hash, so edited lyrics miss the cache.
        val key = "translation-v1:${MusicJsonStore.hash(lyrics.lines.joinToString("\n") { it.text })}:$target"
        val obj = assistant.store.cache(key) ?: return null
        val array = obj.optJSONArray("lines") ?: return null
        // A line-count mismatch would misalign translations, so it counts as a miss.
        if (array.length() != lyrics.lines.size) return null
        return runCatching { lyrics.withTranslation(List(array.length()) { array.getString(it) }, target) }.getOrNull()
    }
