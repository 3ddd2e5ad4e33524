/*
 * Pairs the given missing tracks with candidate files by file name, then rechecks each pair
 * against the current library. matchAudioRelinks keys candidates by lowercased file name and each
 * track by the decoded last segment of its URI, keeping only one-to-one pairs.
 * prepareAudioRelinkUpdates returns copies pointing at the candidate URI, plus one error line per
 * rejected match.
 */
package com.velvonor.player.model

import java.net.URLDecoder
import java.util.Locale
import java.util.concurrent.CancellationException

fun matchAudioRelinks(
    missing: List<Track>,
    candidates: List<AudioRelinkCandidate>,
): List<AudioRelinkMatch> {
    val candidatesByName = candidates
        .distinctBy { it.sourceUri }
        .groupBy { it.fileName.lowercase(Locale.ROOT) }
    val matches = missing.mapNotNull { track ->
        val key = track.sourceUri?.normalizeName().orEmpty()
        // singleOrNull drops any name shared by two or more distinct candidates.
        candidatesByName[key]?.singleOrNull()?.let { AudioRelinkMatch(track, it) }
    }
    val duplicateCandidateUris = matches.groupingBy { it.candidate.sourceUri }.eachCount()
    // A candidate claimed by two tracks is dropped for both.
    return matches.filter { duplicateCandidateUris[it.candidate.sourceUri] == 1 }
}

fun prepareAudioRelinkUpdates(
    matches: List<AudioRelinkMatch>,
    currentTracks: List<Track>,
    available: (Track) -> Boolean,
    checkActive: () -> Unit = {},
): Pair<List<Track>, List<String>> {
    val currentById = currentTracks.associateBy { it.id }
    val replacements = mutableListOf<Track>()
    val errors = mutableListOf<String>()

    matches.distinctBy { it.track.id }.forEach { match ->
        checkActive()
        try {
            val current = currentById[match.track.id] ?: error("歌曲已移出曲库")
            // Only relink while the track still points at the same source and that source is still unreadable
            check(current.sourceUri == match.track.sourceUri && !available(current)) {
                "音频来源已变化，请重新扫描"
            }
            val replacement = current.copy(sourceUri = match.candidate.sourceUri)
            check(available(replacement)) { "新文件已不可读取" }
            replacements += replacement
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            errors += "${match.track.title}：${error.message}"
        }
    }
    return replacements to errors
}

private fun String.normalizeName(): String {
    // Literal '+' is escaped first so decoding does not turn it into a space
    val decoded = runCatching {
        // For example, "dir%2Fa+b.mp3" decodes to "dir/a+b.mp3", which yields "a+b.mp3".
        URLDecoder.decode(replace("+", "%2B"), Charsets.UTF_8.name())
    }.getOrDefault(this)
    return decoded
        .replace('\\', '/')
        .substringBefore('?')
        .substringAfterLast('/')
        .substringAfterLast(':')
        .lowercase(Locale.ROOT)
}
