/*
 * Tags a player-state snapshot with its request id, event kind and optional message.
 */
package com.velvonor.player.audio

import com.velvonor.player.model.PlayerState

internal data class DesktopPlaybackEvent(
    val requestId: Long,
    val kind: Kind,
    val snapshot: PlayerState,
    val message: String = "",
) {
    internal enum class Kind { Playing, Progress, Ended, Error, Buffering }
}
