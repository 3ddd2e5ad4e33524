package com.velvonor.player.ui

import kotlinx.coroutines.CoroutineScope

class LaunchReloadAction(
    private val controller: MusicFeatureController,
) : suspend (CoroutineScope) -> Result<Unit> {
    // Runs the controller's reload callback and reports the outcome as a Result
    override suspend fun invoke(scope: CoroutineScope): Result<Unit> {
        // runCatching turns any Throwable from onReload, cancellation included, into a failed
        // Result instead of rethrowing.
        return runCatching {
            controller.onReload()
        }
    }
}
