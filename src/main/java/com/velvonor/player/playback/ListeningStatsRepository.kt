/*
 * Keeps one listening-stats repository per normalized directory and sends every record and flush
 * through one unlimited channel. A single IO coroutine reads that channel in order. For each write
 * it updates the lazily built store, sets or clears the shared error flow, and republishes the
 * snapshot that readers see through snapshots and allStats. A flush can carry a deferred so the
 * caller can suspend until the store has written. Release flushes before it closes the channel and
 * cancels the scope.
 */
package com.velvonor.player.playback

import com.velvonor.player.model.AllListeningStats
import com.velvonor.player.model.ListeningStatsSnapshot
import com.velvonor.player.model.TrackListeningStats
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * 每个目录共享一份听歌统计。
 *
 * UI 快照、磁盘写入和显式刷新都走同一条有序通道。
 */
class ListeningStatsRepository private constructor(directory: Path) {
    val errors = MutableStateFlow<String?>(null)
    private val snapshotState = MutableStateFlow(ListeningStatsSnapshot())
    /**
     * Built on first access; publishSnapshot catches a failed build, so the error lands in the
     * snapshot.
     */
    internal val store by lazy { ListeningStatsStore(directory, 10_000L) }
    /**
     * With unlimited capacity, trySend fails only after release has closed the channel, and check
     * then throws IllegalStateException.
     */
    private val writes = Channel<Write>(Channel.UNLIMITED)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val snapshots: StateFlow<ListeningStatsSnapshot> = snapshotState

    init {
        scope.launch {
            // Publishes the loaded stats before any write, so readers do not wait for the first
            // record.
            publishSnapshot()
            for (write in writes) {
                try {
                    when (write) {
                        is Write.Record -> store.recordPlayback(
                            write.id,
                            write.seconds,
                            write.completed,
                        )
                        is Write.Flush -> store.flush()
                    }
                    // 只有没有待写入的数据时才清除错误。
                    if (!store.hasPendingWrites) errors.value = null
                    publishSnapshot()
                    (write as? Write.Flush)?.finished?.complete(Unit)
                } catch (e: CancellationException) {
                    // Rethrowing lets scope.cancel end the loop instead of being reported as a
                    // save error.
                    throw e
                } catch (e: Exception) {
                    // A failed write also fails the waiting flush deferred, so flush() rethrows
                    // the exception.
                    errors.value = ERROR_PLAYBACK
                    (write as? Write.Flush)?.finished?.completeExceptionally(e)
                } finally {
                    // Runs after failures too, so the snapshot carries the new error.
                    publishSnapshot()
                }
            }
        }
    }

    private fun publishSnapshot() {
        try { snapshotState.value = ListeningStatsSnapshot(store.getAllStats(), true, errors.value) }
        catch (e: Exception) {
            errors.value = ERROR_UNAVAILABLE
            // Keeps the last good stats and only swaps in the error.
            snapshotState.value = snapshots.value.copy(error = errors.value)
        }
    }

    val allStats: AllListeningStats
        get() {
            // Throws IllegalStateException with the error text, so getTrackStats throws too
            // instead of returning null.
            snapshots.value.error?.let { error(it) }
            return snapshots.value.stats
        }

    fun getTrackStats(id: String): TrackListeningStats? = allStats.trackStats[id]

    fun record(id: String, seconds: Int, completed: Boolean) {
        check(writes.trySend(Write.Record(id, seconds, completed)).isSuccess)
    }

    fun flushSoon() {
        // 只排队刷新，不等待完成。
        check(writes.trySend(Write.Flush()).isSuccess)
    }

    suspend fun flush() {
        val finished = CompletableDeferred<Unit>()
        writes.send(Write.Flush(finished))
        // Returns only after the consumer has processed every write queued before this flush.
        finished.await()
    }

    /**
     * nanoTime gives a monotonic millisecond clock that wall-clock changes do not affect.
     */
    internal fun recorder(nowMs: () -> Long = { System.nanoTime() / 1_000_000 }) =
        ListeningStatsRecorder(this, nowMs)

    private sealed interface Write {
        data class Record(
            val id: String,
            val seconds: Int,
            val completed: Boolean,
        ) : Write
        data class Flush(val finished: CompletableDeferred<Unit>? = null) : Write
    }

    companion object {
        private val stores = ConcurrentHashMap<Path, ListeningStatsRepository>()

        fun get(directory: Path): ListeningStatsRepository =
            stores.computeIfAbsent(directory.toAbsolutePath().normalize(), ::ListeningStatsRepository)

        // 先刷新排队的写入，再关闭通道并取消作用域。
        internal suspend fun release(directory: Path) {
            val store = stores.remove(directory.toAbsolutePath().normalize()) ?: return
            // Close and cancel run even if the flush fails, and that failure still propagates.
            try { store.flush() } finally { store.writes.close(); store.scope.cancel() }
        }

        private const val ERROR_PLAYBACK = "听歌记录未能保存，请检查存储空间；原有记录已保留"
        private const val ERROR_UNAVAILABLE = "听歌记录暂不可用，原有记录已保留"
    }
}
