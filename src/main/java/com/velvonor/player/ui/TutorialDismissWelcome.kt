/*
 * Turns the controller into a no-argument callback that calls dismissWelcome() when invoked.
 */
package com.velvonor.player.ui

internal class TutorialDismissWelcome(
    private val controller: TutorialController,
) : () -> Unit {
    override fun invoke() {
        controller.dismissWelcome()
    }
}
