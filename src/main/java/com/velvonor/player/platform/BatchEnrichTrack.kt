/*
 * Writes one updated track to the library as a one-item batch.
 */
package com.velvonor.player.platform

import com.velvonor.player.model.Track

suspend fun DesktopPlatformServices.batchEnrichTrack(updated: Track) {
    library.updateTracks(listOf(updated))
}
