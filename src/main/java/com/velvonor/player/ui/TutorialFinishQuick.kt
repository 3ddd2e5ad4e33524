/*
 * Turns the controller into a no-argument callback that calls finishQuick() when invoked.
 */
package com.velvonor.player.ui

internal class TutorialFinishQuick(
    private val controller: TutorialController,
) : () -> Unit {
    override fun invoke() {
        controller.finishQuick()
    }
}
