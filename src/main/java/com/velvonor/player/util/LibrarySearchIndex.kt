package com.velvonor.player.util

import com.velvonor.player.model.Track

/**
 * The library's title, artist and album text, lowercased once when the library changes, so each
 * keystroke of a local search only scans prepared strings.
 */
class LibrarySearchIndex private constructor(private val entries: List<Entry>) {
    private class Entry(val track: Track, val title: String, val text: String)

    /**
     * Tracks whose title, artist or album hold every word of the query (case-insensitive), those
     * with more words in the title first; a blank query gives the whole library in its order.
     */
    fun search(query: String): List<Track> {
        /**
         * A blank query yields no words, so all() holds for every entry. With every count at 0,
         * the stable sort keeps library order. Example: "  Dawn Band " gives ["dawn", "band"].
         */
        val words = query.trim().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        return entries.filter { entry -> words.all { it in entry.text } }
            .sortedByDescending { entry -> words.count { it in entry.title } }
            .map { it.track }
    }

    companion object {
        fun build(tracks: List<Track>): LibrarySearchIndex = LibrarySearchIndex(
            tracks.map { Entry(it, it.title.lowercase(), "${it.title}\n${it.artist}\n${it.album}".lowercase()) }
        )
    }
}
