/*
 * Groups the recognized lines of one page with that page's width and height.
 */
package com.velvonor.player.ocr

data class OcrPage(
    val width: Int,
    val height: Int,
    val lines: List<OcrLine>,
)
