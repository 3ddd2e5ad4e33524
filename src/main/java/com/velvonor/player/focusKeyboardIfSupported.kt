/*
 * Asks the given requester for keyboard focus only when the platform reports keyboard shortcut
 * support, and otherwise does nothing.
 */
package com.velvonor.player

import androidx.compose.ui.focus.FocusRequester
import com.velvonor.player.platform.PlatformServices

fun focusKeyboardIfSupported(services: PlatformServices, keyboardFocus: FocusRequester) {
        if (services.supportsKeyboardShortcuts) keyboardFocus.requestFocus()
    }
