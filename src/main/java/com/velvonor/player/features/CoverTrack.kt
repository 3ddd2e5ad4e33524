/*
 * Returns the track held in the reference, but throws IllegalStateException with the recorded
 * cover failure message when no album cover is given.
 */
package com.velvonor.player.features

import com.velvonor.player.enrich.AlbumCover
import com.velvonor.player.model.Track
import kotlin.jvm.internal.Ref

internal fun coverTrack(
        albumCover: AlbumCover?,
        track: Ref.ObjectRef<Track>,
        coverFailure: Ref.ObjectRef<String>
    ): Track {
        check(albumCover != null) { "${coverFailure.element}；已标明现有封面来源，可单独重试" }
        return track.element
    }
