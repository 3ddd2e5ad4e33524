package com.velvonor.player.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Animates between detail pages; content receives null while no detail is shown, so it must handle
 * the closed state.
 */
@Composable
internal fun <T : Any> LibraryDetailTransition(
    detail: T?,
    modifier: Modifier = Modifier,
    content: @Composable (T?) -> Unit,
) {
    ContinuousPageTransition(
        target = detail,
        modifier = modifier,
        // Closing a detail moves backward; opening or switching moves forward.
        direction = { from, to -> if (from != null && to == null) -1 else 1 },
        content = content,
    )
}
