/*
 * Checks that SemanticSearchIntentParser splits a Chinese query into scenes, a BPM range and
 * keywords. It also checks that matchLocalSemanticTracks uses that intent with a map from track id
 * to analysed BPM to pick and explain matches.
 */
package com.velvonor.player.model

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SemanticSearchIntentParserTest {
    private fun track(id: String, title: String) = Track(id, title, "歌手", "专辑", "3:00", 0)

    @Test
    fun sceneAndTempoWordsSetTheBpmRange() {
        val intent = SemanticSearchIntentParser.parse("适合跑步的快歌")
        assertEquals(listOf("跑步"), intent.scenes)
        // The running scene plus the fast-tempo word gives 120..190.
        assertEquals(120..190, intent.bpmRange)
    }

    @Test
    fun explicitBpmWinsOverTempoWords() {
        // A single explicit BPM becomes a window of 15 either side, so 100 gives 85..115. A
        // written range is used as it stands.
        assertEquals(85..115, SemanticSearchIntentParser.parse("安静的 100bpm").bpmRange)
        assertEquals(90..110, SemanticSearchIntentParser.parse("90-110bpm").bpmRange)
        // A query with no tempo cue leaves the range null.
        assertNull(SemanticSearchIntentParser.parse("周杰伦").bpmRange)
        // A BPM written against Chinese words is not left behind as a keyword to match.
        assertEquals(emptyList(), SemanticSearchIntentParser.parse("跑步120bpm的歌").keywords)
    }

    @Test
    fun tempoQueriesListOnlyAnalysedTracksInRange() {
        val tracks = listOf(track("slow", "夜曲"), track("fast", "冲刺"), track("unknown", "无节拍"))
        val intent = SemanticSearchIntentParser.parse("跑步")
        // For a tempo query only tracks with an entry in the BPM map count. 70 lies outside the
        // range for 跑步, and "unknown" has no entry, so only "fast" is left.
        val matches = matchLocalSemanticTracks(intent, tracks, mapOf("slow" to 70, "fast" to 150))
        assertEquals(listOf("fast"), matches.map { it.track.id })
        // The reason text quotes the matched BPM.
        assertTrue(matches.single().reason.contains("150 BPM"))
    }

    @Test
    fun moodQueryMatchesByTextAndSaysNothingWhenNoneFit() {
        val tracks = listOf(track("a", "伤感的雨"), track("b", "快乐星球"))
        val sad = matchLocalSemanticTracks(SemanticSearchIntentParser.parse("伤感"), tracks, emptyMap())
        assertEquals(listOf("a"), sad.map { it.track.id })
        // A mood word found in no title gives an empty list rather than unrelated tracks.
        assertTrue(matchLocalSemanticTracks(SemanticSearchIntentParser.parse("忧郁"), tracks, emptyMap()).isEmpty())
    }
}
