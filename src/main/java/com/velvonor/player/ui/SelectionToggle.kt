/*
 * Checkbox callback that adds its index pair to the selection set when checked and removes it
 * otherwise.
 */
package com.velvonor.player.ui

import androidx.compose.runtime.MutableState

private class SelectionToggle(
    private val key: Pair<Int, Int>,
    private val selected: MutableState<Set<Pair<Int, Int>>>
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // A new set is assigned, so adding a pair already present or removing an absent one leaves
        // the contents unchanged.
        selected.value =
            if (checked) selected.value + key else selected.value - key
    }
}
