/*
 * Opens a multi-select image picker on the IO dispatcher and turns the chosen files into AiImage
 * values through slices.
 */
package com.velvonor.player.platform

import com.velvonor.player.features.DesktopAssistantImages
import com.velvonor.player.model.AiImage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun chooseAssistantImages(): List<AiImage> = withContext(Dispatchers.IO) {
    DesktopAssistantImages.slices(DesktopAssistantImages.select(multiple = true))
}
