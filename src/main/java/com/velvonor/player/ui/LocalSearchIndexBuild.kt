/*
 * Builds the library search index from the given tracks on the Default dispatcher, off the
 * caller's thread.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.Track
import com.velvonor.player.util.LibrarySearchIndex
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun buildSearchIndex(tracks: List<Track>): LibrarySearchIndex =
    withContext(Dispatchers.Default) { LibrarySearchIndex.build(tracks) }
