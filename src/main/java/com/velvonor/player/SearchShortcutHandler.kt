/*
 * Handles Ctrl+F by switching to the Discover destination and requesting search focus. It also
 * clears released keys from the pressed-key set on every key-up.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.velvonor.player.model.LibraryDestination
import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.ui.MusicFeatureController

internal class SearchShortcutHandler(
    private val pressedShortcuts: MutableSet<Key>,
    private val services: PlatformServices,
    private val features: MusicFeatureController,
    private val destination: MutableState<LibraryDestination>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Runs before the shortcut checks and regardless of platform support, so a key recorded on
        // press can trigger again after release.
        if (event.type == KeyEventType.KeyUp) pressedShortcuts.remove(event.key)
        return services.supportsKeyboardShortcuts && event.type == KeyEventType.KeyDown &&
                event.isCtrlPressed && event.key == Key.F && run {
            features.instantNavigation = true
            destination.value = LibraryDestination.Discover
            // Incrementing gives a new value on each Ctrl+F, so repeated presses still change the
            // request.
            features.searchFocusRequest += 1
            true
        }
    }
}
