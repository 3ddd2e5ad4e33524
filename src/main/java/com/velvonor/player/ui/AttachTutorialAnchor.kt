package com.velvonor.player.ui

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import com.velvonor.player.tutorial.TutorialTarget
import kotlinx.coroutines.delay

/**
 * Scrolls a tutorial anchor into view, waits for the next frame, then registers its window
 * bounds with the tutorial controller under [registrationToken] if the anchor is still attached.
 */
internal suspend fun attachTutorialAnchor(
    bringIntoViewRequester: BringIntoViewRequester,
    placedBoundsState: MutableState<LayoutCoordinates?>,
    tutorialController: TutorialController,
    anchorTarget: TutorialTarget,
    registrationToken: Any,
) {
    // Fixed 400 ms wait before scrolling, so the effect gives the layout time to settle first.
    delay(400)
    // Move the target into its scroll container's viewport.
    bringIntoViewRequester.bringIntoView()
    // Measure only after the next frame has been laid out.
    withFrameNanos { }
    // Publish coordinates with an ownership token so a replacement anchor cannot be erased late.
    placedBoundsState.value?.let { coordinates ->
        if (coordinates.isAttached) {
            // A later registration for the same target replaces this one, and the new token
            // becomes the owner.
            tutorialController.anchors[anchorTarget] =
                TutorialAnchor(registrationToken, coordinates.boundsInWindow())
        }
    }
}
