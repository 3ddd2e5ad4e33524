/*
 * Compose disposal result that closes the playback store and then the application lifetime when
 * its effect is disposed.
 */
package com.velvonor.player

import androidx.compose.runtime.DisposableEffectResult
import com.velvonor.player.application.ApplicationLifetime
import com.velvonor.player.playback.PlaybackStateStore

internal class ResourceDisposer(
    private val playbackStore: PlaybackStateStore,
    private val applicationLifetime: ApplicationLifetime
) : DisposableEffectResult {

    override fun dispose() {
        playbackStore.close()
        applicationLifetime.close()
    }
}
