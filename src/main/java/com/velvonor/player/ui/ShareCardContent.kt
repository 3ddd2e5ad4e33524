package com.velvonor.player.ui

import com.velvonor.player.model.Playlist
import com.velvonor.player.model.TastePersona

/**
 * Closed set of things a share card can render, so when over it needs no else branch.
 */
sealed class ShareCardContent {
    data class PersonaCard(val persona: TastePersona) : ShareCardContent()
    data class PlaylistCard(val playlist: Playlist) : ShareCardContent()
}
