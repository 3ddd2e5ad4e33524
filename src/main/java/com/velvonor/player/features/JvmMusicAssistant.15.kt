package com.velvonor.player.features

import com.velvonor.player.model.ImportProgress
import com.velvonor.player.model.needsCatalogArtwork
import com.velvonor.player.platform.MusicAssistantServices
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONObject
import java.util.concurrent.CancellationException

// This file shows part 15 of the JvmMusicAssistant class. This part holds the video cover matching
// step, which picks out tracks that need catalog artwork and fetches covers for them one by one.
// Members used here but declared in other parts:
//   fun status(progress: ImportProgress)
//   private suspend fun <T> task(title: String, block: suspend () -> T): T
//   private suspend fun coverStep(track: Track, force: Boolean): Track
class JvmMusicAssistant(
    private val store: MusicJsonStore,
    private val library: MusicLibraryAccess,
) : MusicAssistantServices {

    override suspend fun matchVideoCovers() {
        task("匹配已下载歌曲封面") {
            val root = store.read()
            val origins = root.optJSONObject("videoOrigins")
            // Track ids are the values of "videoOrigins", not its keys; a missing object gives an
            // empty set, so no track is matched.
            val videoIds = origins?.keys()?.asSequence()?.map { origins.optString(it) }?.toSet().orEmpty()
            val custom = root.optJSONObject("customCovers") ?: JSONObject()
            val metadata = MediaOriginCodec.all(root)
            // An absent "customCovers" entry reads as false.
            val targets = library.tracks().filter { it.id in videoIds && it.needsCatalogArtwork(metadata[it.id], customCover = custom.optBoolean(it.id), video = true) }
            targets.forEachIndexed { index, track ->
                currentCoroutineContext().ensureActive()
                // Progress is the index over the target count, so with 3 targets it reports 0,
                // 0.33 and 0.67 and never 1 here. coerceAtLeast(1) only keeps the divisor
                // non-zero.
                status(ImportProgress("匹配已下载歌曲封面", track.title, index, targets.size, index.toFloat() / targets.size.coerceAtLeast(1)))
                try {
                    coverStep(track, force = true)
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so the generic catch below cannot swallow it and
                    // keep the loop running.
                    throw e
                } catch (e: Exception) {
                    // A failed cover doesn't stop the remaining tracks.
                }
            }
        }
    }
}
