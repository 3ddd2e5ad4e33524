package com.velvonor.player.ui

class TranslateAction(
    private val features: MusicFeatureController,
) : suspend () -> Unit {
    /**
     * Starts translating the shown lyrics into the language chosen in the settings; the controller
     * refuses while another lyric job runs.
     */
    override suspend fun invoke() {
        features.translate()
    }
}
