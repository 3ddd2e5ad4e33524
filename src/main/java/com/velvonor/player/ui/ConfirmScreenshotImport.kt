/*
 * Suspend action that confirms a screenshot import by passing the draft's id and the chosen
 * playlist drafts to the assistant service, then has the feature controller reload.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.ScreenshotImportDraft
import com.velvonor.player.model.ScreenshotPlaylistDraft
import com.velvonor.player.platform.MusicAssistantServices
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal class ConfirmScreenshotImport(
    private val assistant: MusicAssistantServices,
    private val draft: ScreenshotImportDraft,
    private val chosen: List<ScreenshotPlaylistDraft>,
    private val feature: MusicFeatureController
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        try {
            // Any exception from this call still reaches the caller once the reload in the finally
            // block finishes.
            assistant.confirmScreenshotImport(draft.id, chosen)
        } finally {
            // Reload runs even when the import fails or the caller is cancelled
            withContext(NonCancellable) { feature.onReload() }
        }
    }
}
