/*
 * Shared cancellation flag: one side calls cancel, and workers call check between steps, which
 * throws when cancelled or when the current thread is interrupted.
 */
package com.velvonor.player.io

import androidx.compose.runtime.internal.StabilityInferred
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

@StabilityInferred(parameters = 0)
class ImportControl {
    private val cancelled = AtomicBoolean(false)
    val isCancelled: Boolean get() = cancelled.get()
    fun cancel() = cancelled.set(true)
    fun check() { if (cancelled.get() || Thread.currentThread().isInterrupted) throw CancellationException("已取消；已完成的歌曲已保留") }
}
