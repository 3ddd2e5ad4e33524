package com.velvonor.player.model

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder

private const val TRACK_LINK_PREFIX = "resonance://track/"
/**
 * The label may not hold ']' or a line break. The target is the shortest run of non-space
 * characters before ')', so a target containing ')' is cut there.
 */
private val MARKDOWN_LINK = Regex("""\[([^\]\n]*)]\((\S+?)\)""")

/** An assistant reply as shown: its text, and the library tracks its play links named, in order. */
data class AssistantMusicContent(
    val text: String,
    val tracks: List<Track>,
)

/** The playLink the assistant's tools hand out for a library track. */
fun assistantTrackLink(trackId: String): String = TRACK_LINK_PREFIX + URLEncoder.encode(trackId, Charsets.UTF_8)

/**
 * Replaces each Markdown link to a playLink by its label and collects the tracks it names; links to
 * tracks no longer in the library keep only their label.
 */
fun resolveAssistantMusic(content: String, byId: Map<String, Track>): AssistantMusicContent {
    val tracks = LinkedHashMap<String, Track>()
    val text = MARKDOWN_LINK.replace(content) { match ->
        val link = match.groupValues[2]
        // Web and other links stay as written, label and address.
        if (!link.startsWith(TRACK_LINK_PREFIX)) return@replace match.value
        // Undoes the encoding of assistantTrackLink, so ids with spaces or slashes survive the
        // round trip.
        val id = URLDecoder.decode(link.removePrefix(TRACK_LINK_PREFIX), Charsets.UTF_8)
        // A track linked twice is listed once, at its first place. An unknown id adds nothing but
        // still loses its link.
        byId[id]?.let { tracks.putIfAbsent(id, it) }
        match.groupValues[1]
    }
    return AssistantMusicContent(text, tracks.values.toList())
}

/** True only for an absolute http or https address with a host, the links a reply may open. */
fun String.isAssistantWebLink(): Boolean {
    val uri = runCatching { URI(trim()) }.getOrNull() ?: return false
    // A string that does not parse as a URI gives false. So does one with no host, such as
    // "https:example".
    return uri.scheme?.lowercase() in setOf("http", "https") && !uri.host.isNullOrBlank()
}
