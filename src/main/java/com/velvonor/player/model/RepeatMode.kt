/*
 * Lists playback repeat settings: off, repeat all, or repeat one track.
 */
package com.velvonor.player.model

enum class RepeatMode {
    Off,
    All,
    One,
}
