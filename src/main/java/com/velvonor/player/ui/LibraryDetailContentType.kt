package com.velvonor.player.ui

import com.velvonor.player.model.Track

/**
 * Throws IndexOutOfBoundsException for an index outside items; otherwise always returns null.
 */
class LibraryDetailContentType(
    private val items: List<Track>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // All rows share one content type; the lookup only checks the index.
        items[index]
        return null
    }
}
