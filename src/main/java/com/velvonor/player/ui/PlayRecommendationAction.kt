/*
 * Suspending no-argument callback; invoking it just returns, since the body holds no statements.
 */
package com.velvonor.player.ui

class PlayRecommendationAction(
) : suspend () -> Unit {
    override suspend fun invoke() {
    }
}
