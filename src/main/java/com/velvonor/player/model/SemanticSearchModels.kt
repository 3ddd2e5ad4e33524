/*
 * Defines the parsed search intent and a match result, and scores local tracks against an intent.
 * Each track is first filtered by BPM and by required text. It is then scored by how many intent
 * terms appear in its title, artist and album, and the results are sorted by that score.
 */
package com.velvonor.player.model

data class SemanticSearchQueryIntent(
    val rawQuery: String,
    val artists: List<String> = emptyList(),
    val genres: List<String> = emptyList(),
    val moods: List<String> = emptyList(),
    val scenes: List<String> = emptyList(),
    val bpmRange: IntRange? = null,
    val keywords: List<String> = emptyList()
)

data class SemanticTrackMatch(
    val track: Track,
    val artworkUrl: String? = null,
    val title: String,
    val artist: String,
    val album: String = "",
    val reason: String,
    val confidence: Float,
    val isLocalSnapshot: Boolean = false
)

fun matchLocalSemanticTracks(
    intent: SemanticSearchQueryIntent,
    tracks: List<Track>,
    bpms: Map<String, Int>
): List<SemanticTrackMatch> {
    return tracks.mapNotNull { track ->
        val text = "${track.title} ${track.artist} ${track.album}".lowercase()
        val bpm = bpms[track.id]

        // When a range is set, a track with no known BPM is rejected. When no range is set, every
        // track passes.
        val bpmOk = intent.bpmRange?.let { bpm != null && bpm in it } ?: true
        if (!bpmOk) return@mapNotNull null

        // Every keyword, artist and genre must appear in the track's metadata.
        val requiredText = (intent.keywords + intent.artists + intent.genres).distinct()
        // Moods and scenes are not required here; they only add to the score below.
        if (requiredText.any { !text.contains(it.lowercase()) }) return@mapNotNull null

        val hits = (requiredText + intent.moods + intent.scenes).distinct()
            .filter { text.contains(it.lowercase()) }

        // A track with no matching term is kept only when a BPM range was given and the track fell
        // inside it.
        if (hits.isEmpty() && intent.bpmRange == null) return@mapNotNull null

        val tags = hits.map { "匹配：$it" } +
            if (intent.bpmRange != null) listOf("约 $bpm BPM · 本地估算") else emptyList()

        // Each hit adds 25 and a BPM range adds 30, so two hits inside a range score 80.
        val confidence = hits.size * 25f + (intent.bpmRange?.let { 30f } ?: 0f)
        SemanticTrackMatch(
            track = track,
            title = track.title,
            artist = track.artist,
            album = track.album,
            reason = tags.joinToString(" · "),
            confidence = confidence,
            isLocalSnapshot = true
        )
    }.sortedByDescending { it.confidence }
}
