package com.velvonor.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.velvonor.player.data.PersistenceQueue
import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.ui.MusicFeatureController
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

internal suspend fun runRecommendations(
    features: MusicFeatureController,
    services: PlatformServices,
    persistence: PersistenceQueue,
    foreground: State<Boolean>,
    initialLoadInProgress: MutableState<Boolean>
) {
    // All conditions are checked once before the loop; later changes do not stop a running loop.
    if (
        !(foreground.value &&
            features.loaded &&
            !initialLoadInProgress.value &&
            features.settings.recommendationsEnabled)
    ) {
        return
    }
    while (true) {
        try {
            if (services.automaticRecommendationAllowed(features.settings.recommendationsUnmeteredOnly)) {
                // An empty job on the queue lets earlier queued work go first.
                persistence.run { }
                val before = services.musicAssistant?.state?.value?.recommendations?.createdAt
                services.musicAssistant?.recommend()
                // A new batch adds its tracks to the library and the daily playlist, so the
                // library is read again for the screens.
                if (services.musicAssistant?.state?.value?.recommendations?.createdAt != before) features.onReload()
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            features.message = error.message.orEmpty()
        }
        // One recommendation attempt every 60 seconds, including after a failure.
        delay(60_000)
    }
}
