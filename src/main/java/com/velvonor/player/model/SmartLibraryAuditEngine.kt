/*
 * Audits a list of tracks in one pass. Each track's title, artist and album are cleaned; when a
 * cleanup step flags the track and a field changes, a tag-change draft is recorded. Tracks are
 * also bucketed by a normalized artist, title and duration key, and buckets with more than one
 * track become duplicate groups with one preferred track to keep. Drafts and groups are returned
 * together in a report. The object holds only the fixed pattern list and keeps no per-call state.
 */
package com.velvonor.player.model

object SmartLibraryAuditEngine {

    // 垃圾前缀、后缀及扩展名正则
    private val trashPatterns = listOf(
        Regex("^\\[(?:mqms2|[0-9]{2,4}k(?:bps)?|flac|sq|hq|无损(?:音质)?|高品质|高音质)\\]\\s*", RegexOption.IGNORE_CASE),
        Regex("^【(?:mqms2|[0-9]{2,4}k(?:bps)?|flac|sq|hq|无损(?:音质)?|高品质|高音质)】\\s*", RegexOption.IGNORE_CASE),
        Regex("^(kw|kg|wy|tx|128k|320k|flac|sq|hq)_+", RegexOption.IGNORE_CASE),
        Regex("\\.(mp3|flac|m4a|wav|aac|ogg|opus)$", RegexOption.IGNORE_CASE),
        Regex("_+(128|320)k$", RegexOption.IGNORE_CASE)
    )

    fun audit(tracks: List<Track>): SmartLibraryAuditReport {
        val tagDrafts = mutableListOf<CleanTagDraft>()
        val groupedByKey = mutableMapOf<String, MutableList<Track>>()

        for (track in tracks) {
            var cleanTitle = track.title.trim()
            var cleanArtist = track.artist.trim()
            var cleanAlbum = track.album.trim()
            var issueFound = false
            var reasons = mutableListOf<String>()

            // 1. 清洗垃圾标签
            for (pattern in trashPatterns) {
                // Patterns run in list order on the already-cleaned title, so "[flac]song.mp3"
                // first loses the prefix and then the extension, leaving "song"; each match adds
                // the same reason, which the distinct() call on the draft's reason removes.
                if (cleanTitle.contains(pattern)) {
                    cleanTitle = cleanTitle.replace(pattern, "").trim()
                    issueFound = true
                    reasons += "清除垃圾前缀或扩展名"
                }
            }

            // 2. 分离混杂在标题中的歌手
            if (cleanTitle.contains(" - ") && (track.isMissingArtist() || cleanArtist == "未知歌手")) {
                // The limit of 2 splits only at the first " - ", so "A - B - C" gives artist "A"
                // and title "B - C"; the split happens only when the artist is missing or already
                // the placeholder.
                val parts = cleanTitle.split(" - ", limit = 2)
                if (parts.size == 2 && parts[0].isNotBlank() && parts[1].isNotBlank()) {
                    cleanArtist = parts[0].trim()
                    cleanTitle = parts[1].trim()
                    issueFound = true
                    reasons += "分离标题中混杂的歌手名"
                }
            }

            // 3. 处理未知歌手
            if (track.isMissingArtist() && cleanArtist.isBlank()) {
                // This placeholder does not set issueFound, so a track changed only here gets no
                // draft unless another step flagged it.
                cleanArtist = "未知歌手"
            }

            // 4. 处理未知专辑
            if (track.isMissingAlbum()) {
                // Uses the cleaned title, so a title "Song" becomes album "单曲 - Song".
                cleanAlbum = if (cleanTitle.isNotBlank()) "单曲 - $cleanTitle" else "未知专辑"
                issueFound = true
                reasons += "规范未知专辑"
            }

            // Trimming alone never produces a draft, because issueFound stays false unless a
            // cleanup step matched.
            if (issueFound && (cleanTitle != track.title || cleanArtist != track.artist || cleanAlbum != track.album)) {
                tagDrafts.add(CleanTagDraft(
                    originalTrackId = track.id,
                    originalTitle = track.title,
                    originalArtist = track.artist,
                    originalAlbum = track.album,
                    cleanTitle = cleanTitle,
                    cleanArtist = cleanArtist,
                    cleanAlbum = cleanAlbum,
                    reason = reasons.distinct().joinToString("，"),
                    isApproved = true // 默认选中
                ))
            }

            // 5. 去重键值聚合
            if (!track.isMissingArtist() && cleanTitle.isNotBlank()) {
                // For example, artist "A.B", title "Hi!" and duration "3:05" give key
                // "ab::hi::3:05". The check uses the track's original missing-artist state, so a
                // track whose artist was split out of its title is still not grouped.
                val normKey = normalizeTrackKey(cleanArtist, cleanTitle) + "::" + track.durationText
                groupedByKey.getOrPut(normKey) { mutableListOf() }.add(track)
            }
        }

        val duplicateGroups = mutableListOf<DuplicateGroup>()
        for ((key, groupTracks) in groupedByKey) {
            if (groupTracks.size > 1) {
                // 保留优先级：FLAC > 收藏 > 有封面 > 有专辑
                val sorted = groupTracks.sortedWith(
                    compareByDescending<Track> { it.mimeType.contains("flac", ignoreCase = true) }
                        .thenByDescending { it.isFavorite }
                        .thenByDescending { !it.isMissingCover() }
                        .thenByDescending { !it.isMissingAlbum() }
                )
                // sortedWith is stable, so when two tracks tie on FLAC, favorite, cover and album,
                // the one earlier in the input is kept.
                val keepId = sorted.first().id
                duplicateGroups.add(DuplicateGroup(
                    normalizedKey = key,
                    tracks = groupTracks,
                    preferredKeepTrackId = keepId,
                    tracksToClean = emptySet()
                ))
            }
        }

        // tagIssueCount counts drafts, one per changed track, not individual reasons.
        return SmartLibraryAuditReport(
            totalScanned = tracks.size,
            tagIssueCount = tagDrafts.size,
            duplicateGroupCount = duplicateGroups.size,
            tagDrafts = tagDrafts,
            duplicateGroups = duplicateGroups
        )
    }

    private fun normalizeTrackKey(artist: String, title: String): String {
        // Only Unicode letters and digits survive, so case, spaces and punctuation differences
        // still land in the same group.
        val normA = artist.lowercase().replace(Regex("[^\\p{L}\\p{N}]"), "")
        val normT = title.lowercase().replace(Regex("[^\\p{L}\\p{N}]"), "")
        return "$normA::$normT"
    }
}
