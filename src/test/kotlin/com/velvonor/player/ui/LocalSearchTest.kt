/*
 * Checks that searchLocal splits a query into words and keeps only tracks where every word matches
 * the title, artist or album, in any word order.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.Track
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

class LocalSearchTest {
    @Test
    fun wordsOfOneQueryMatchAcrossTitleArtistAndAlbum() = runBlocking {
        val tracks = listOf(Track("a", "晴天", "周杰伦", "叶惠美", "4:29", 0), Track("b", "七里香", "周杰伦", "七里香", "4:59", 0))
        assertEquals(listOf("a"), searchLocal(tracks to buildSearchIndex(tracks), "周杰伦 晴天").map { it.id })
        assertEquals(listOf("b"), searchLocal(tracks to buildSearchIndex(tracks), "七里香 周杰伦").map { it.id })
    }
}
