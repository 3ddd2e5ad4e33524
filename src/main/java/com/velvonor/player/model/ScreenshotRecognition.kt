/*
 * Lists the two screenshot recognition methods, local OCR or a cloud API, each with a display
 * label.
 */
package com.velvonor.player.model

enum class ScreenshotRecognition(val label: String) {
    LocalOcr("本地 OCR"),
    CloudApi("云端 API"),
}
