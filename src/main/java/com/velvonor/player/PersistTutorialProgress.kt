/*
 * Saves tutorial progress by forwarding it unchanged to the platform services'
 * saveTutorialProgress.
 */
package com.velvonor.player

import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.tutorial.TutorialProgress

private suspend fun persistTutorialProgress(
    services: PlatformServices,
    progress: TutorialProgress,
) {
    services.saveTutorialProgress(progress)
}
