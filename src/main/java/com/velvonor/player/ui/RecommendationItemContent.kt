package com.velvonor.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.model.Track
import com.velvonor.player.platform.MusicAssistantServices

/** Renders one recommended track as a glass surface inside the lazy list. */
class RecommendationItemContent(
    private val items: List<Track>,
    private val feature: MusicFeatureController,
    private val assistant: MusicAssistantServices,
    private val busy: Boolean,
    private val tracks: List<Track>,
    private val selecting: MutableState<Boolean>,
    private val selected: MutableState<Set<String>>,
    private val state: State<FeatureState>,
    private val commentDraft: MutableState<String?>,
    private val commenting: MutableState<Boolean>,
    private val saving: MutableState<Boolean>,
    private val choosePlaylist: MutableState<Boolean>,
    private val info: MutableState<FeatureMessage?>
) : @Composable LazyItemScope.(Int) -> Unit {
    /**
     * Implements the composable item lambda of the lazy list, so the list calls this once per
     * visible index with its own item scope.
     */
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Looked up by index on every composition, so this follows whatever items holds when the
        // row is drawn; an index past its end throws.
        val track = items[index]
        // Only the glass surface is added here; selection, comment, save and playlist state are
        // passed through unchanged to the track content.
        Surface(
            shape = MaterialTheme.shapes.medium,
            color = ResonanceColors.glassLight
        ) {
            // The MutableState holders are the caller's own, so writes made inside a row show up
            // in every other row and screen that reads them.
            RecommendationTrackContent(
                track = track,
                feature = feature,
                assistant = assistant,
                busy = busy,
                tracks = tracks,
                selecting = selecting,
                selected = selected,
                state = state,
                commentDraft = commentDraft,
                commenting = commenting,
                saving = saving,
                choosePlaylist = choosePlaylist,
                info = info
            )
        }
    }
}
