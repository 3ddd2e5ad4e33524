/*
 * Cleans track titles for catalog lookup and decides whether catalog artwork is needed;
 * catalogTrackTitle calls hasRecordingVariant so brackets naming a variant survive cleanup.
 */
package com.velvonor.player.model

private val recordingVariant = Regex(
    "(?i)\\b(live|remix|cover|instrumental|remaster(?:ed)?|medley|slowed|sped[ -]?up)\\b" +
        "|现场|演唱会|翻唱|混音|混剪|伴奏|加速|减速|变速|串烧|合集|循环版|剪辑版"
)

/**
 * English terms need word boundaries, so "alive" does not match, but the CJK terms match anywhere
 * in the title.
 */
fun hasRecordingVariant(title: String): Boolean = recordingVariant.containsMatchIn(title)

fun catalogTrackTitle(title: String, artist: String): String {
    // Example: "Artist - Song [320k].mp3" with artist "Artist" loses the extension, then the
    // prefix, then the tag, giving "Song".
    var cleanTitle = title.trim().replace(Regex("(?i)\\.(mp3|flac|m4a|wav|ape|ogg|aac)$"), "")
    if (artist.isNotBlank() && cleanTitle.startsWith("$artist - ", ignoreCase = true)) {
        cleanTitle = cleanTitle.substring(artist.length + 3)
    }
    val quality = Regex("(?i)320k|flac|hi-?res|\\bsq\\b|\\bhq\\b|无损|高音质|高品质|高清|完整版|official audio")
    // Drop bracketed quality tags, but keep brackets that name a recording variant
    cleanTitle = Regex("[\\[(【（][^\\])】）]*[\\])】）]")
        .replace(cleanTitle) { match ->
            if (quality.containsMatchIn(match.value) && !hasRecordingVariant(match.value)) "" else match.value
        }
        .trim()
    // If cleanup leaves nothing, as for "[320k]", the trimmed original is returned.
    return cleanTitle.ifBlank { title.trim() }
}

fun needsCatalogArtwork(
    track: Track,
    origin: MediaOrigin?,
    forceRefresh: Boolean = false,
    customCover: Boolean = false,
    legacyVideo: Boolean = false
): Boolean {
    // A user-chosen cover blocks fetching even when the cover is missing or a refresh is forced.
    if (customCover || origin?.coverKind == "自选封面") return false
    if (track.isMissingCover() || forceRefresh) return true
    if (origin?.coverKind == "视频缩略图") return true
    // Video-sourced tracks only need artwork while their cover is still unmatched
    return (origin?.sourceId == "bilibili" || legacyVideo) && (origin == null || origin.coverKind in setOf("", "待匹配"))
}
