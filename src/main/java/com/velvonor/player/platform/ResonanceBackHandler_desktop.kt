/*
 * While enabled and allowed by LocalBackHandlerActive, registers the back callback with keyboard
 * navigation and, if present, the UI dispatcher; disposal unregisters both.
 */
package com.velvonor.player.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState

@Composable
fun ResonanceBackHandler(enabled: Boolean, onBack: () -> Unit) {
    // One stable identity keys both registrations, so unregister removes only this handler.
    val handlerId = remember { Any() }
    // Callbacks always call the latest onBack without restarting the effect.
    val currentBack by rememberUpdatedState(onBack)
    val backAllowed = LocalBackHandlerActive.current
    val dispatcher = LocalUiBackDispatcher.current
    DisposableEffect(enabled, backAllowed, dispatcher) {
        if (enabled && backAllowed) {
            KeyboardBackNavigation.register(handlerId) { currentBack() }
            dispatcher?.register(handlerId) { currentBack() }
        }
        onDispose {
            KeyboardBackNavigation.unregister(handlerId)
            dispatcher?.unregister(handlerId)
        }
    }
}
