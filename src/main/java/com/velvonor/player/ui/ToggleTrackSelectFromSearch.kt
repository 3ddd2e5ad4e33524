/*
 * Toggles one id in the selected set: a present id is removed, an absent one added, and a new set
 * is assigned each time.
 */
package com.velvonor.player.ui

import androidx.compose.runtime.MutableState

private class ToggleTrackSelectFromSearch(
    private val selectedTrackIds: MutableState<Set<String>>,
) : (String) -> Unit {
    override fun invoke(trackId: String) {
        selectedTrackIds.value = if (trackId in selectedTrackIds.value) selectedTrackIds.value - trackId else selectedTrackIds.value + trackId
    }
}
