/*
 * Checks TasteAnalyticsEngine.analyze on small libraries: the persona title and dominant vibe it
 * picks, its dimension scores, the count of analysed tracks and the ranking of top artists.
 */
package com.velvonor.player.model

import kotlin.test.Test
import kotlin.test.assertEquals

class TasteAnalyticsEngineTest {
    private fun track(id: String, title: String, artist: String, favorite: Boolean = false) =
        Track(id, title, artist, "专辑", "3:00", 0, isFavorite = favorite)

    @Test
    fun emptyLibraryGetsTheStarterPersona() {
        val persona = TasteAnalyticsEngine.analyze(emptyList())
        assertEquals("初遇拾音人", persona.title)
        // With no tracks the dimensions are the Balanced preset and the analysed count is zero.
        assertEquals(TasteDimensions.Balanced, persona.dimensions)
        assertEquals(0, persona.totalTracksAnalyzed)
    }

    @Test
    fun nostalgicFavouritesMakeTheGramophonePersona() {
        // Four favourite tracks whose titles carry nostalgic and sad words.
        val tracks = (1..4).map { track("t$it", "经典伤感情歌 $it", "歌手$it", favorite = true) }
        val persona = TasteAnalyticsEngine.analyze(tracks)
        assertEquals("光影留声机", persona.title)
        assertEquals("怀旧深情", persona.dominantVibe)
        // emotionalResonance reaches 98 for this all-favourite, all-sad library.
        assertEquals(98, persona.dimensions.emotionalResonance)
        assertEquals(4, persona.totalTracksAnalyzed)
    }

    @Test
    fun danceLibraryMakesTheRhythmPersonaAndRanksArtistsByCount() {
        val tracks = listOf(
            track("1", "Remix One", "DJ A"),
            track("2", "EDM Two", "DJ A"),
            track("3", "Trap Three", "DJ B"),
            // Unknown artists never reach the ranking.
            track("4", "Pop Four", "未知歌手"),
        )
        val persona = TasteAnalyticsEngine.analyze(tracks)
        assertEquals("都市律动先锋", persona.title)
        // Artists are ordered by track count, two for DJ A and then one for DJ B. 未知歌手 does not
        // appear.
        assertEquals(listOf("DJ A", "DJ B"), persona.topArtists)
    }
}
