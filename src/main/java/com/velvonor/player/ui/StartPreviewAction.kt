package com.velvonor.player.ui

import kotlinx.coroutines.CoroutineScope

class StartPreviewAction(
    private val controller: MusicFeatureController,
) : suspend (CoroutineScope) -> Unit? {
    // Yields null when no assistant is attached
    override suspend fun invoke(scope: CoroutineScope): Unit? {
        // The safe call skips clearSourcePreview entirely when assistant is null, so nothing is
        // cleared then.
        return controller.assistant?.clearSourcePreview()
    }
}
