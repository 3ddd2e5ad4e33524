/*
 * Maps key-down events to playback actions and returns true when it consumes an event. Ctrl+Right
 * and Ctrl+Left step through the queue, Escape runs back navigation, and a bare Space toggles
 * play/pause. Space fires again only after its key is removed from pressedShortcuts on key-up.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.velvonor.player.application.PlaybackSession
import com.velvonor.player.model.PlayerState
import com.velvonor.player.platform.KeyboardBackNavigation
import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.playback.PlaybackStateStore
import com.velvonor.player.ui.MusicFeatureController

internal class PlaybackShortcutHandler(
    private val services: PlatformServices,
    private val features: MusicFeatureController,
    private val pressedShortcuts: MutableSet<Key>,
    private val playback: PlaybackStateStore,
    private val queueSession: PlaybackSession,
    private val playerState: MutableState<PlayerState>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Returns false on platforms without shortcut support and for every event that is not
        // KeyDown, leaving the event unconsumed.
        return if (services.supportsKeyboardShortcuts && event.type == KeyEventType.KeyDown) {
            when {
                // let { true } discards moveInQueue's result, so this branch always consumes the
                // event; +1 moves forward and -1 moves back.
                event.isCtrlPressed && event.key == Key.DirectionRight ->
                    queueSession.moveInQueue(1).let { true }
                event.isCtrlPressed && event.key == Key.DirectionLeft ->
                    queueSession.moveInQueue(-1).let { true }
                // Escape is consumed only if KeyboardBackNavigation.handle() returns true;
                // instantNavigation is set before that call.
                event.key == Key.Escape -> {
                    features.instantNavigation = true
                    KeyboardBackNavigation.handle()
                }
                // Space with any modifier, or with no current track, falls to else and is not
                // consumed.
                event.key == Key.Spacebar && !event.isCtrlPressed && !event.isAltPressed &&
                    !event.isMetaPressed && !event.isShiftPressed &&
                    playerState.value.currentTrack != null -> {
                    // Toggle only once per press; the key is released again on KeyUp
                    if (pressedShortcuts.add(event.key)) {
                        playback.requestPlaying(!playerState.value.isPlaying)
                    }
                    true
                }
                else -> false
            }
        } else false
    }
}
