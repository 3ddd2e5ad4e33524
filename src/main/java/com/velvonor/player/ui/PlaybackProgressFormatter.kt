/*
 * Lambda that formats a position string and a duration through formatPlaybackPosition.
 */
package com.velvonor.player.ui

private val playbackProgressFormatter: (String, Float) -> String = { position, duration ->
    formatPlaybackPosition(position, duration)
}
