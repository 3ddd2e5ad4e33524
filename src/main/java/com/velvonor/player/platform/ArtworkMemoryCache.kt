package com.velvonor.player.platform

import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * Single authority for decoded embedded covers.
 *
 * [load] exposes a cancellable await over one shared in-flight result: a cancelled visible
 * consumer detaches without killing the decode for the background preloader sharing the same
 * path. [invalidate] and [clear] remove old bitmaps and pending results alike before incrementing
 * the state revision, which tells a decode still in progress not to write stale data back.
 */
object ArtworkMemoryCache {
    private const val MAX_IMAGES = 40
    private const val MAX_PIXELS = 8_000_000L
    private val mutex = Mutex()
    /**
     * At most three decodes run at once, however many paths are pending.
     */
    private val permits = Semaphore(3)
    private val images = LinkedHashMap<String, ImageBitmap>()
    private val pending = mutableMapOf<String, CompletableDeferred<ImageBitmap?>>()
    private val mutableRevision = MutableStateFlow(0L)
    val revision: StateFlow<Long> = mutableRevision

    suspend fun load(path: String): ImageBitmap? {
        var owner = false
        var generation = 0L
        val result = mutex.withLock {
            generation = mutableRevision.value
            images.remove(path)?.let { bitmap ->
                // Reinsert so a hit moves to the end of the insertion order.
                images[path] = bitmap
                return bitmap
            }
            pending[path] ?: CompletableDeferred<ImageBitmap?>().also { new ->
                // Decide ownership under the same lock that publishes the deferred; releasing
                // between those two steps would launch duplicate decoders.
                pending[path] = new
                owner = true
            }
        }
        // A waiter that is cancelled stops awaiting only; the shared deferred stays alive for the
        // owner and any other waiters.
        if (!owner) return result.await()

        var bitmap: ImageBitmap? = null
        try {
            permits.withPermit { bitmap = decodeArtwork(path) }
            return bitmap
        } finally {
            // Completion must run even if the owner was cancelled or the decode threw, or every
            // waiter on this deferred would suspend forever; a throw completes it with null.
            withContext(NonCancellable) {
                mutex.withLock {
                    // If [clear]/[invalidate] advanced the revision while the decode was
                    // running, the decoded bitmap may describe data the user has just removed or changed.
                    if (generation == mutableRevision.value) {
                        bitmap?.let { images[path] = it }
                    }
                    // Recomputed each pass, so eviction stops as soon as both limits hold. For
                    // example, two 2000x2000 covers total exactly 8,000,000 pixels and stay, while
                    // a third evicts the oldest.
                    val totalPixels = { images.values.sumOf { it.width.toLong() * it.height } }
                    while (images.size > MAX_IMAGES || totalPixels() > MAX_PIXELS) {
                        images.remove(images.keys.first()) // hits are reinserted, so the first key is least recently used
                    }
                    // After invalidate or clear, a newer deferred for this path may already be
                    // registered; the identity check keeps it from being dropped.
                    if (pending[path] === result) pending.remove(path)
                    // Waiters still receive a stale bitmap; only caching is skipped.
                    result.complete(bitmap)
                }
            }
        }
    }

    suspend fun invalidate(path: String) = mutex.withLock {
        images.remove(path)
        pending.remove(path)
        // The revision is bumped even when the path was not cached, which still makes any running
        // decode skip its write.
        mutableRevision.value = mutableRevision.value + 1
    }

    suspend fun clear() = mutex.withLock {
        images.clear()
        pending.clear()
        mutableRevision.value = mutableRevision.value + 1
    }
}
