/*
 * Holds a track to restore, with an optional queue and a shuffle flag.
 */
package com.velvonor.player

import com.velvonor.player.model.Track

internal data class PendingTrackRestore(
    val track: Track,
    val queue: List<Track>?,
    val shuffle: Boolean
)
