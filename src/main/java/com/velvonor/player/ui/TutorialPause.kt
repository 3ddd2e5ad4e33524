/*
 * Turns the controller into a no-argument callback that calls pause() when invoked.
 */
package com.velvonor.player.ui

internal class TutorialPause(
    private val controller: TutorialController,
) : () -> Unit {
    override fun invoke() {
        controller.pause()
    }
}
