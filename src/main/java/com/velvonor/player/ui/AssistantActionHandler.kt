/*
 * Suspending callback that takes an AssistantAction and returns without acting on it.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.AssistantAction

class AssistantActionHandler(
) : suspend (AssistantAction) -> Unit {
    override suspend fun invoke(action: AssistantAction) {
    }
}
