/*
 * Runs a countdown that publishes the remaining seconds through a state flow and calls onExpire
 * when time runs out. set cancels any earlier ticker, stores a deadline from nowMs and starts a
 * coroutine that polls tick every 250 ms until tick reports expiry. trackEnded handles the
 * end-of-track option, which has no deadline, by resetting the timer before calling onExpire.
 * Public methods are synchronized, so deadline and the published state change together.
 */
package com.velvonor.player.playback

import com.velvonor.player.model.SleepTimerOption
import com.velvonor.player.model.SleepTimerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class PlaybackSleepTimer(
    private val scope: CoroutineScope,
    private val onExpire: () -> Unit,
    private val nowMs: () -> Long = { System.nanoTime() / 1_000_000 },
    private val mutableState: MutableStateFlow<SleepTimerState> = MutableStateFlow(SleepTimerState()),
) {
    val state: StateFlow<SleepTimerState> = mutableState
    // A null deadline means no countdown is running, and tick then does nothing.
    private var deadline: Long? = null
    private var ticking: Job? = null

    @Synchronized
    fun set(option: SleepTimerOption) {
        ticking?.cancel()
        // For example, 15 minutes gives a deadline of now plus 900,000 ms.
        deadline = option.minutes?.let { nowMs() + it * 60_000L }
        // The first published value is the full length in seconds, shown before the first tick.
        mutableState.value = SleepTimerState(option, option.minutes?.times(60))
        if (deadline != null) {
            ticking = scope.launch {
                while (isActive) {
                    delay(250)
                    // The loop stops once tick reports expiry.
                    if (tick()) break
                }
            }
        }
    }

    @Synchronized
    fun tick(): Boolean {
        val target = deadline ?: return false
        // Remaining time rounded up to whole seconds.
        val remaining = (((target - nowMs()) + 999L) / 1_000L).coerceAtLeast(0L).toInt()
        // For example, 1,500 ms left gives (1,500 + 999) / 1,000 = 2 seconds, and 1 ms left still
        // shows 1.
        return if (remaining > 0) {
            mutableState.value = SleepTimerState(state.value.option, remaining)
            false
        } else {
            // Clearing the deadline first means later calls to tick return false.
            deadline = null
            mutableState.value = SleepTimerState()
            onExpire()
            true
        }
    }

    @Synchronized
    fun trackEnded(): Boolean {
        // Returning false lets the caller go on with normal end-of-track handling.
        if (state.value.option != SleepTimerOption.EndOfTrack) return false
        set(SleepTimerOption.Off)
        onExpire()
        return true
    }

    fun close() = set(SleepTimerOption.Off)
}
