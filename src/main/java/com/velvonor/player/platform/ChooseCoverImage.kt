/*
 * Lets the user pick one image and returns it as a string, or null when nothing is chosen.
 */
package com.velvonor.player.platform

import com.velvonor.player.features.DesktopAssistantImages

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun chooseCoverImage(): String? = withContext(Dispatchers.IO) {
    DesktopAssistantImages.select(multiple = false).firstOrNull()?.toString()
}
