/*
 * Desktop host that composes the floating lyrics window only while the floatingLyrics setting is
 * on. It passes the player state, lyrics, settings and playback callbacks through unchanged.
 */
package com.velvonor.player.platform

import androidx.compose.runtime.Composable
import com.velvonor.player.model.LyricsUiState
import com.velvonor.player.model.MusicFeatureSettings
import com.velvonor.player.model.PlayerState
import com.velvonor.player.ui.DesktopFloatingLyricsWindow

@Composable
fun FloatingLyricsHost(player: PlayerState, lyrics: LyricsUiState, settings: MusicFeatureSettings, onSettingsChange: (MusicFeatureSettings) -> Unit, onTogglePlay: () -> Unit, onPrevious: () -> Unit, onNext: () -> Unit) {
    if (settings.floatingLyrics) DesktopFloatingLyricsWindow(player, lyrics, settings, onSettingsChange, onTogglePlay, onPrevious, onNext)
}
