/*
 * Adds or removes one match's track id in the shared selection set as its checked state changes.
 */
package com.velvonor.player.ui

import androidx.compose.runtime.MutableState
import com.velvonor.player.model.AudioRelinkMatch

internal class RelinkSelectionListener(
    private val match: AudioRelinkMatch,
    private val selected: MutableState<Set<String>>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // A new set is assigned each time. Adding an id that is already present, or removing one
        // that is absent, leaves the contents the same.
        selected.value = if (checked) selected.value + match.track.id else selected.value - match.track.id
    }
}
