/*
 * Searches two public song catalogs for entries matching a requested song. search runs on the IO
 * dispatcher and caps the whole lookup at 18 seconds. lookup sends each search term to each source
 * in turn, parses every response with parse and stops early once any collected entry satisfies
 * SongIdentityResolver.matches. terms builds progressively looser queries, and parse accepts
 * either catalog's JSON shape.
 */
package com.velvonor.player.media

import com.velvonor.player.io.readUpTo
import com.velvonor.player.model.SongRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.util.concurrent.CancellationException

class PublicSongMetadataLookup : SongMetadataLookup {
    override suspend fun search(song: SongRequest) = withContext(Dispatchers.IO) {
        // On timeout withTimeoutOrNull yields null, so entries already collected are discarded and
        // the caller gets an empty list.
        withTimeoutOrNull(18_000) { lookup(song) }.orEmpty()
    }

    private suspend fun lookup(song: SongRequest): List<SongRequest> {
        val results = mutableListOf<SongRequest>()
        for (term in terms(song)) {
            // With three terms this makes up to six requests, and each term is sent to qq before
            // itunes.
            for (source in listOf("qq", "itunes")) {
                val encoded = URLEncoder.encode(term, "UTF-8")
                val url = when (source) {
                    "qq" -> "https://c.y.qq.com/soso/fcgi-bin/client_search_cp?w=$encoded&format=json&p=1&n=30"
                    else -> "https://itunes.apple.com/search?term=$encoded&entity=song&limit=50"
                }
                // Checking here keeps a cancelled lookup from opening another connection.
                currentCoroutineContext().ensureActive()
                val connection = URI(url).toURL().openConnection() as HttpURLConnection
                connection.connectTimeout = 6_000
                connection.readTimeout = 8_000
                // A redirect response therefore fails the 200 check below and that source is
                // skipped.
                connection.instanceFollowRedirects = false
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 Resonance")
                if (source == "qq") connection.setRequestProperty("Referer", "https://y.qq.com/")
                val watchdog = CoroutineScope(currentCoroutineContext()).launch {
                    try {
                        awaitCancellation()
                    } catch (error: Throwable) {
                        // Cancellation of the surrounding job (such as the timeout) ends up here;
                        // disconnecting unblocks a read stalled inside HTTP body streaming.
                        connection.disconnect()
                        throw error
                    }
                }
                try {
                    // continue still runs the finally block, so the watchdog and connection are
                    // released.
                    if (connection.responseCode != 200) continue
                    // Reading one byte past the 1 MB cap detects oversized responses
                    // without trusting Content-Length.
                    val bytes = connection.inputStream.use { input -> input.readUpTo(1_000_001) }
                    // A body of 1,000,001 bytes fails here, and the resulting
                    // IllegalArgumentException is swallowed below, skipping the source.
                    require(bytes.size <= 1_000_000)
                    results += parse(bytes.toString(Charsets.UTF_8))
                    // The check covers results from earlier terms and sources too, not just this
                    // response.
                    if (results.any { SongIdentityResolver.matches(song, it) }) return results
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (ignored: Exception) {
                } finally {
                    // The watchdog is a child of the lookup's job and never finishes on its own,
                    // so without this cancel the enclosing scope would wait on it.
                    watchdog.cancel()
                    connection.disconnect()
                }
            }
        }
        return results
    }

    companion object {
        /**
         * For title "Hello World" and artist "Adele" (after prefix) the terms are "Hello World
         * Adele", "Hello Adele" and "Adele". A four-letter spaceless title "Song" becomes "Son".
         * Short spaceless titles repeat the first term, which distinct removes.
         */
        internal fun terms(song: SongRequest): List<String> {
            val title = SongIdentityResolver.prefix(song.title)
            val artist = SongIdentityResolver.prefix(song.artist)
            val singleCharacterTrim = if (' ' in title) {
                title.substringBeforeLast(' ').trim()
            } else if (title.length > 3) title.dropLast(1) else title
            return listOf("$title $artist", "$singleCharacterTrim $artist", artist)
                .filter(String::isNotBlank)
                .distinct()
        }

        internal fun parse(raw: String): List<SongRequest> {
            val root = JSONObject(raw)
            // iTunes places entries in a top-level results array, QQ under data.song.list. JSON
            // without either yields no entries.
            val list = root.optJSONArray("results")
                ?: root.optJSONObject("data")?.optJSONObject("song")?.optJSONArray("list")
                ?: return emptyList()
            return (0 until list.length()).mapNotNull { index ->
                val item = list.optJSONObject(index) ?: return@mapNotNull null
                // Two QQ singers named A and B become "A / B". Without a singer array the iTunes
                // artistName is used.
                val artist = item.optJSONArray("singer")?.let { artists ->
                    (0 until artists.length()).mapNotNull { artists.optJSONObject(it)?.optString("name") }
                        .joinToString(" / ")
                } ?: item.optString("artistName")
                SongRequest(
                    title = clean(item.optString("trackName", item.optString("songname"))),
                    artist = clean(artist),
                    album = clean(item.optString("collectionName", item.optString("albumname"))),
                )
            }
        }

        /**
         * Strips tags and unescapes only &amp;, so "<em>Love</em> &amp; Hate" becomes "Love &
         * Hate".
         */
        private fun clean(value: String): String {
            return value.replace(Regex("<[^>]*>"), "").replace("&amp;", "&").trim()
        }
    }
}
