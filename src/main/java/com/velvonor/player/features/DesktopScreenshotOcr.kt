/*
 * Builds the Paddle OCR engine with two callbacks: one opens bundled model files from the context
 * class loader and fails if a file is absent, and the other decodes image bytes into OcrPixels of
 * packed ARGB ints.
 */
package com.velvonor.player.features

import com.velvonor.player.ocr.OcrPixels
import com.velvonor.player.ocr.PaddleScreenshotOcr
import com.velvonor.player.ocr.ScreenshotOcr
import javax.imageio.ImageIO

/** Creates the local OCR engine, loading its models from the classpath. */
fun desktopScreenshotOcr(): ScreenshotOcr = PaddleScreenshotOcr(
    asset = { name ->
        Thread.currentThread().contextClassLoader.getResourceAsStream(name)
            ?: throw IllegalArgumentException("安装包缺少本地 OCR 模型，请重新安装")
    },
    decode = { bytes ->
        ImageIO.createImageInputStream(bytes.inputStream()).use { input ->
            val reader = ImageIO.getImageReaders(input).asSequence().firstOrNull()
                ?: error("无法读取截图")
            try {
                reader.input = input
                val width = reader.getWidth(0)
                val height = reader.getHeight(0)
                // Strips from DesktopAssistantImages are at most 1600 wide and 1800 tall, so they
                // fit; empty or oversized images are rejected before any pixels are decoded.
                if (width !in 1..2000 || height !in 1..2200) {
                    throw IllegalArgumentException("截图分片尺寸无效，请重新选择图片")
                }
                val image = reader.read(0)
                try {
                    // With scansize equal to width, this returns width × height ints in row order,
                    // converted to default ARGB from whatever colour model the decoder produced.
                    val pixels = image.getRGB(0, 0, width, height, null, 0, width)
                    OcrPixels(width, height, pixels)
                } finally {
                    image.flush()
                }
            } finally {
                reader.dispose()
            }
        }
    },
)
