/*
 * Suspend action that asks the assistant service to discard the screenshot import; it needs no
 * draft or id.
 */
package com.velvonor.player.ui

import com.velvonor.player.platform.MusicAssistantServices

internal class DiscardScreenshotImport(
    private val assistant: MusicAssistantServices
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        assistant.discardScreenshotImport()
    }
}
