/*
 * Turns the controller into a no-argument callback that calls locate() when invoked.
 */
package com.velvonor.player.ui

internal class TutorialLocate(
    private val controller: TutorialController,
) : () -> Unit {
    override fun invoke() {
        controller.locate()
    }
}
