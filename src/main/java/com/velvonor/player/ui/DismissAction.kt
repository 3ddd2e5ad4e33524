/*
 * Wraps the dismiss step as a no-argument callback that holds the feature controller, assistant
 * state, services, draft, editable playlist drafts and selection set.
 */
package com.velvonor.player.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.velvonor.player.model.MusicAssistantState
import com.velvonor.player.model.ScreenshotImportDraft
import com.velvonor.player.model.ScreenshotPlaylistDraft
import com.velvonor.player.platform.MusicAssistantServices

private class DismissAction(
    private val feature: MusicFeatureController,
    private val state: State<MusicAssistantState>,
    private val assistant: MusicAssistantServices,
    private val draft: ScreenshotImportDraft,
    private val lists: MutableState<List<ScreenshotPlaylistDraft>>,
    private val selected: MutableState<Set<Pair<Int, Int>>>
) : () -> Unit {
    /**
     * The state holders themselves are passed, not their values, so dismiss sees whatever they
     * hold when the callback fires.
     */
    override fun invoke() = dismiss(feature, state, assistant, draft, lists, selected)
}
