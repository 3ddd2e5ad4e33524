/*
 * Compose disposal result that closes the given playback session when its effect is disposed.
 */
package com.velvonor.player

import androidx.compose.runtime.DisposableEffectResult
import com.velvonor.player.application.PlaybackSession

internal class SessionDisposer(
    private val queueSession: PlaybackSession
) : DisposableEffectResult {

    override fun dispose() {
        queueSession.close()
    }
}
