/*
 * Turns the controller into a no-argument callback that calls directory() when invoked.
 */
package com.velvonor.player.ui

internal class TutorialDirectory(
    private val controller: TutorialController,
) : () -> Unit {
    override fun invoke() {
        controller.directory()
    }
}
