/*
 * Decides whether a candidate song names the same song as a request. Titles and artists are
 * compared as keys. A request field ending in an ellipsis counts as truncated and needs only a
 * prefix match. matches also rejects candidates that add version, live, mix or cover markers the
 * request lacks. choose runs matches over a list and throws when more than one distinct song
 * remains. videoNames pulls candidate titles out of video titles.
 */
package com.velvonor.player.media

import com.velvonor.player.model.BilibiliVideo
import com.velvonor.player.model.SongRequest

internal object SongIdentityResolver {
    /**
     * Matches two or more dots, or a run of ellipsis characters, at the very end, allowing
     * trailing whitespace.
     */
    private val ellipsis = Regex("(?:\\.{2,}|…+|⋯+|︙+)\\s*$")

    /** 以尾部省略号判断歌名或艺人是否被截断。 */
    fun truncated(value: String): Boolean = ellipsis.containsMatchIn(value)
    /** 去掉尾部省略号等截断标记，得到仍需校验的已知前缀。 */
    fun prefix(value: String): String = value.replace(ellipsis, "").trim()
    /**
     * Drops a bracketed featuring credit; "Song (feat. X)" becomes "Song".
     */
    fun searchTitle(value: String): String =
        value.replace(Regex("""\s*[（(]\s*(?i:feat\.?|ft\.?|featuring)\s+[^）)]*[）)]"""), "").trim()

    /**
     * Lowercases and keeps only letters and digits, so "Hello, World!" becomes "helloworld".
     */
    private fun key(value: String): String =
        value.lowercase().filter { it.isLetterOrDigit() }

    /** 完整歌名必须精确等于；截断歌名只校验已知前缀，不能接受其他新歌扩展。 */
    fun matches(request: SongRequest, candidate: SongRequest): Boolean {
        // A truncated candidate is never accepted.
        if (truncated(candidate.title) || truncated(candidate.artist)) return false
        val requestedTitle = key(prefix(request.title))
        val requestedArtist = key(prefix(request.artist))
        // Rejects requests whose title key has fewer than two characters or whose artist key is
        // empty.
        if (requestedTitle.length < 2 || requestedArtist.isBlank()) return false
        val title = key(candidate.title)
        val artist = key(candidate.artist)
        val titleMatches = if (truncated(request.title)) title.startsWith(requestedTitle) else title == requestedTitle
        val artistMatches = if (truncated(request.artist)) artist.startsWith(requestedArtist) else artist == requestedArtist
        if (!titleMatches || !artistMatches) return false
        if (listOf('+', '＋').any { it in candidate.title && it !in request.title }) return false
        // Only a request with no opening bracket rejects a candidate's bracketed tag containing 版.
        if (("（([【").none { it in request.title } &&
            Regex("[（(\\[【][^）)\\]】]*版[^）)\\]】]*[）)\\]】]").containsMatchIn(candidate.title)
        ) return false
        val variants = listOf("伴奏", "现场", "演唱会", "翻唱", "变速", "混音", "加速", "减速", "铃声", "剪辑", "片段", "串烧", "女声版", "男声版")
        if (variants.any { candidate.title.contains(it, true) && !request.title.contains(it, true) }) return false
        val englishVariant = Regex("""(?<![a-z])(dj|live|remix|cover|instrumental|remaster(?:ed)?)(?![a-z])""", RegexOption.IGNORE_CASE)
        // Each English variant word in the candidate must also appear in the request; with none
        // found, all() returns true.
        return englishVariant.findAll(candidate.title).all { request.title.contains(it.value, true) }
    }

    fun choose(request: SongRequest, candidates: List<SongRequest>): SongRequest? {
        val valid = candidates
            .filter { matches(request, it) }
            .distinctBy { "${key(it.title)}|${key(it.artist)}" }
        // Same-key duplicates are already collapsed, so this throws only for distinct songs,
        // listing at most four.
        if (valid.size > 1) error("歌名被截断且存在多个候选，请补充完整名称：" + valid.take(4).joinToString("；") { "${it.artist} - ${it.title}" })
        // Keeps the request's album unless it is null or blank, and always keeps the request's
        // reason.
        return valid.singleOrNull()?.copy(
            album = request.album.takeUnless { it.isNullOrBlank() } ?: valid.single().album,
            reason = request.reason,
        )
    }

    fun videoNames(request: SongRequest, videos: List<BilibiliVideo>): List<SongRequest> =
        videos.flatMap { video ->
            if (truncated(request.artist)) return@flatMap emptyList<SongRequest>()
            val bookTitles = Regex("[《〈]([^》〉]+)[》〉]").findAll(video.title).map { it.groupValues[1] }.toList()
            // Captures the text after "Artist - ", stopping before an optional "|" suffix.
            val artistFirst = Regex(
                "^\\s*${Regex.escape(prefix(request.artist))}\\s*[-—–]\\s*(.+?)(?:\\s*[|｜].*)?$",
                RegexOption.IGNORE_CASE,
            ).find(video.title)?.groupValues?.get(1)
            // Names are kept only if the video title contains the artist key or the uploader key
            // equals it.
            if (key(video.title).contains(key(prefix(request.artist))) || key(video.uploader) == key(prefix(request.artist))) {
                (bookTitles + listOfNotNull(artistFirst)).map { SongRequest(it.trim(), prefix(request.artist), request.album) }
            } else emptyList()
        }
}
