package com.velvonor.player.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Switches the lyrics list into browsing mode while the user drags it.

internal fun lyricsDragBrowse(
    isDragged: State<Boolean>,
    browsing: MutableState<Boolean>,
) {
    // Browsing is only ever switched on here; leaving it is handled by the auto-resume path or a
    // line tap.
    if (isDragged.value) {
        browsing.value = true
    }
}
