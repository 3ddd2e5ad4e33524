/*
 * Copies the sleep timer's option and remaining seconds into the shared player state. Unlike the
 * flow-collecting syncs, it does a single update per call.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.SleepTimerState

internal class SleepTimerStateSync(
    private val playerState: MutableState<PlayerState>,
    private val sleepTimer: State<SleepTimerState>
) {
    operator fun invoke() {
        // Nothing here observes sleepTimer, so later timer changes appear only when this is
        // invoked again. copy keeps all other fields.
        playerState.value = playerState.value.copy(
            sleepTimerOption = sleepTimer.value.option,
            sleepRemainingSeconds = sleepTimer.value.remainingSeconds
        )
    }
}
