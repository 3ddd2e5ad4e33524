/*
 * Returns a null content type for every index, after reading items[index].
 */
package com.velvonor.player.ui

import com.velvonor.player.model.Track

private class TrackListContentType(
    private val items: List<Track>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
