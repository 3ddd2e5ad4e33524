/*
 * Declares a suspending OCR step that turns images into pages while reporting progress through a
 * callback.
 */
package com.velvonor.player.ocr

import com.velvonor.player.model.AiImage
import com.velvonor.player.model.ImportProgress

interface ScreenshotOcr {
    suspend fun recognize(
        images: List<AiImage>,
        progress: (ImportProgress) -> Unit,
    ): List<OcrPage>
}
