/*
 * Decodes a track from an offset at a speed, and supplies PcmOutput.
 */
package com.velvonor.player.audio

import com.velvonor.player.model.Track

internal interface DesktopAudioBackend {
    fun decode(track: Track, offset: Double, speed: Double): DecodedPcm
    fun output(): PcmOutput
}
