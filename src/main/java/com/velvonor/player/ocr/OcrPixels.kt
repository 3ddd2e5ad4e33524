/*
 * Holds an image as ARGB ints, one per pixel in the array.
 */
package com.velvonor.player.ocr

data class OcrPixels(
    val width: Int,
    val height: Int,
    val argb: IntArray,
) {
    init {
        // Rejects non-positive sizes or arrays not width*height long; the Long product avoids Int
        // overflow.
        require(width > 0 && height > 0 && width.toLong() * height == argb.size.toLong())
    }
}
