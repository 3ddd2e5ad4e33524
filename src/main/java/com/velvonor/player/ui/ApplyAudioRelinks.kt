/*
 * Applies the chosen relink matches through an AudioRelinkSession, reloads the feature, posts a
 * summary message and clears the pending matches. The applying flag is reset even if applying
 * throws.
 */
package com.velvonor.player.ui

import androidx.compose.runtime.MutableState
import com.velvonor.player.application.AudioRelinkSession
import com.velvonor.player.model.AudioRelinkMatch
import com.velvonor.player.platform.LibraryServices

internal suspend fun applyAudioRelinks(
    feature: MusicFeatureController,
    plan: List<AudioRelinkMatch>,
    selected: MutableState<Set<String>>,
    matches: MutableState<List<AudioRelinkMatch>?>,
    applying: MutableState<Boolean>,
) {
    try {
        // Only plan entries whose track id is in the current selection are passed on. An empty
        // selection passes an empty list.
        val result = AudioRelinkSession(feature.services as LibraryServices).apply(plan.filter { it.track.id in selected.value })
        feature.onReload()
        feature.message = "已修复 ${result.first} 首" +
            if (result.second.isEmpty()) "" else "；未完成：${result.second.take(5).joinToString("；")}"
        matches.value = null
    } finally {
        applying.value = false
    }
}
