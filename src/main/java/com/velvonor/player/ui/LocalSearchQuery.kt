/*
 * Searches the index held in the pair's second element for the query text on the Default
 * dispatcher, off the caller's thread.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.Track
import com.velvonor.player.util.LibrarySearchIndex
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun searchLocal(current: Pair<List<Track>, LibrarySearchIndex>, trimmed: String): List<Track> =
    withContext(Dispatchers.Default) { current.second.search(trimmed) }
