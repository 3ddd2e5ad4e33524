package com.velvonor.player.data

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * Ordered background persistence queue with optional latest-value coalescing by key.
 *
 * Writes submitted without a key are never dropped. [submitLatest] keeps only the
 * latest value queued for one key.
 */
class PersistenceQueue(
    scope: CoroutineScope,
    private val onError: (Throwable) -> Unit,
) {
    private val writes = Channel<Write>(Channel.UNLIMITED)
    private val pending = linkedMapOf<String, Write>()
    /**
     * The worker runs outside the caller's Job so cancelling that scope closes the queue and lets
     * queued writes drain instead of dropping them.
     */
    private val writerScope = CoroutineScope(scope.coroutineContext.minusKey(Job))
    private val worker: Job

    init {
        // A finished or cancelled parent scope triggers the same drain as close().
        scope.coroutineContext[Job]?.invokeOnCompletion { close() }
        worker = writerScope.launch {
            try {
                for (write in writes) {
                    // Clear the pending entry before running, so a submitLatest arriving during
                    // this write queues a new one rather than mutating an action already taken.
                    synchronized(pending) {
                        write.key?.let { key ->
                            if (pending[key] === write) pending.remove(key)
                        }
                    }
                    try {
                        write.action()
                    } catch (e: CancellationException) {
                        // Only stops the worker if the worker itself was cancelled.
                        ensureActive()
                    } catch (e: Exception) {
                        onError(e)
                    }
                }
            } finally {
                // Cancelling the scope once the channel is drained or the worker fails stops any
                // children the writes launched there.
                writerScope.cancel()
            }
        }
    }

    fun submit(write: suspend () -> Unit) {
        // Keyed writes queued before this one must not absorb later values,
        // or those values would be persisted ahead of this write.
        synchronized(pending) {
            pending.clear()
            check(writes.trySend(Write(key = null, action = write)).isSuccess)
        }
    }

    suspend fun run(write: suspend () -> Unit) {
        val finished = CompletableDeferred<Unit>()
        // Exceptions still propagate to onError after being handed to the awaiting caller.
        submit {
            try {
                write()
                finished.complete(Unit)
            } catch (e: Exception) {
                finished.completeExceptionally(e)
                throw e
            }
        }
        finished.await()
    }

    fun submitLatest(key: String, write: suspend () -> Unit) {
        synchronized(pending) {
            val existing = pending[key]
            if (existing != null) {
                // Replacing the action keeps the write at its original queue position; only the newest
                // value for the key is persisted.
                existing.action = write
                return
            }
            val queued = Write(key, write)
            check(writes.trySend(queued).isSuccess)
            pending[key] = queued
        }
    }

    /**
     * Starts a shutdown drain and returns without waiting for queued writes.
     * Further submissions are refused.
     */
    fun close() {
        writes.close()
    }

    /**
     * Closes the queue and waits for the drain to finish.
     */
    suspend fun closeAndJoin() {
        close()
        worker.join()
    }

    private class Write(
        val key: String?,
        var action: suspend () -> Unit,
    )
}
