package com.velvonor.player.ui

import com.velvonor.player.model.SongRequest

private class ScreenshotImportItemType(
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * The cast throws if a non-song item slips into the list.
     */
    override fun invoke(index: Int): Any {
        // Every item is a song, so they all share one content type
        items[index] as SongRequest
        return "song"
    }
}
