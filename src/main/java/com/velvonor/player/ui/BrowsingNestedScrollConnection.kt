/*
 * Turns the shared browsing flag on whenever a nested scrollable child gets vertical user input,
 * leaving all scroll distance to the child.
 */
package com.velvonor.player.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource

internal class BrowsingNestedScrollConnection(
    private val browsing: MutableState<Boolean>,
    private val userInputRevision: MutableState<Int>,
) : NestedScrollConnection {
    // Only vertical user scrolling enters browsing mode; nothing is consumed.
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        if (source == NestedScrollSource.UserInput && available.y != 0f) {
            browsing.value = true
            // Bumped on each such event, so observers can react to every new input even while
            // browsing already holds true.
            userInputRevision.value += 1
        }
        return Offset.Zero
    }
}
