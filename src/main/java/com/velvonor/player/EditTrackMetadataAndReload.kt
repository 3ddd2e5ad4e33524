/*
 * Writes the edited title, artist and album for one track through platform services, then asks the
 * feature controller to reload.
 */
package com.velvonor.player

import com.velvonor.player.model.Track
import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.ui.MusicFeatureController

internal class EditTrackMetadataAndReload(
    private val services: PlatformServices,
    private val track: Track,
    private val title: String,
    private val artist: String,
    private val album: String,
    private val features: MusicFeatureController
) {
    suspend operator fun invoke() {
        services.editTrackMetadata(track, title, artist, album)
        // If the edit call throws, this reload is skipped.
        features.onReload()
    }
}
