package com.velvonor.player.ui

class GenerateTextLyricsAction(
    private val features: MusicFeatureController,
) : suspend () -> Unit {
    /**
     * Starts generating timed lyrics for the playing track; the result or its error lands in the
     * controller's generated-lyrics state.
     */
    override suspend fun invoke() {
        features.generateTextLyrics()
    }
}
