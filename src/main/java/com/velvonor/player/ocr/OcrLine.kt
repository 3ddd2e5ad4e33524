/*
 * Describes one recognized text line by its box edges and a confidence that defaults to 1.
 */
package com.velvonor.player.ocr

import kotlin.ranges.coerceAtLeast

data class OcrLine(
    val text: String,
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
    val confidence: Float = 1f,
) {
    /**
     * Clamped to at least 1, so top 40 and bottom 40 give 1, never 0 or negative.
     */
    val height: Int get() = (bottom - top).coerceAtLeast(1)
}
