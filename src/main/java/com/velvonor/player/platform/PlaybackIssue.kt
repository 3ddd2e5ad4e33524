package com.velvonor.player.platform

data class PlaybackIssue(
    val message: String,
    val source: Source = Source.Playback,
    val trackId: String? = null,
    val requestId: Long? = null,
) {
    /**
     * Only Playback issues interrupt playback; every other source always matches.
     */
    enum class Source { Playback, Preview, Statistics, Preferences }

    val interruptsPlayback: Boolean
        get() = source == Source.Playback

    /**
     * Issues that don't interrupt playback always match; otherwise the track and request,
     * when set, must equal the current ones.
     */
    fun matches(currentTrack: String?, currentRequest: Long?): Boolean {
        if (!interruptsPlayback) return true
        if (trackId != null && trackId != currentTrack) return false
        // A set requestId needs an equal current request; a null current request never matches it.
        if (requestId != null) return currentRequest != null && requestId == currentRequest
        return true
    }
}
