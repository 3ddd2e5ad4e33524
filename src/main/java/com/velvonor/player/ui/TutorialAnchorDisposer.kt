/*
 * Runs as a Compose effect's cleanup and drops the target's anchor from the controller's map only
 * when its owner is this registration token, compared by identity.
 */
package com.velvonor.player.ui

import androidx.compose.runtime.DisposableEffectResult
import com.velvonor.player.tutorial.TutorialTarget

internal class TutorialAnchorDisposer(
    private val tutorialController: TutorialController,
    private val anchorTarget: TutorialTarget,
    private val registrationToken: Any,
) : DisposableEffectResult {
    override fun dispose() {
        // Remove only the anchor registered under this exact token.
        if (tutorialController.anchors[anchorTarget]?.owner === registrationToken) {
            // When another token owns the entry, or the target has no entry, dispose leaves the
            // map unchanged.
            tutorialController.anchors.remove(anchorTarget)
        }
    }
}
