/*
 * Suspending no-argument callback; calling it returns at once with no effect.
 */
package com.velvonor.player.ui

class BeforeTaskAction(
) : suspend () -> Unit {
    override suspend fun invoke() {
    }
}
