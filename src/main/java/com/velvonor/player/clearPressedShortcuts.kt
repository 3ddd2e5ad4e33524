/*
 * Empties the caller's set of pressed shortcut keys in place.
 */
package com.velvonor.player

import androidx.compose.ui.input.key.Key

fun clearPressedShortcuts(pressedShortcuts: MutableSet<Key>) {
        pressedShortcuts.clear()
    }
