/*
 * Lets the user pick screenshot or cover files through a Swing dialog, and turns screenshots into
 * JPEG AiImage strips ready for recognition. slices reads each file with ImageIO and scales it to
 * at most 1600 pixels wide. It then cuts the image into overlapping horizontal strips, decoding
 * only the source rows each strip needs. Limits on file count, file size, pixel count, scaled
 * height, strip count and total bytes use require, so oversized input fails with
 * IllegalArgumentException and a user-facing message.
 */
package com.velvonor.player.features

import com.velvonor.player.model.AiImage
import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO
import javax.swing.JFileChooser
import javax.swing.SwingUtilities
import javax.swing.filechooser.FileNameExtensionFilter
import kotlin.math.ceil
import kotlin.ranges.coerceAtLeast
import kotlin.sequences.asSequence

object DesktopAssistantImages {
    fun select(multiple: Boolean): List<Path> {
        var result: List<Path> = emptyList()
        // invokeAndWait runs the dialog on the Swing event thread and blocks the caller until it
        // closes; it throws if called from that thread itself.
        SwingUtilities.invokeAndWait {
            val picker = JFileChooser().apply {
                isMultiSelectionEnabled = multiple
                fileFilter = if (multiple) {
                    FileNameExtensionFilter("歌单截图 PNG/JPG", "png", "jpg", "jpeg")
                } else {
                    FileNameExtensionFilter("封面 PNG/JPG/WebP", "png", "jpg", "jpeg", "webp")
                }
            }
            // A cancelled or closed dialog leaves the empty list in place.
            if (picker.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                result = if (multiple) picker.selectedFiles.map(File::toPath) else listOf(picker.selectedFile.toPath())
            }
        }
        return result
    }

    fun slices(paths: List<Path>): List<AiImage> {
        require(paths.size <= 8) { "一次最多选择 8 张截图，请分批识别" }
        val slices = paths.flatMap { path ->
            require(Files.size(path) <= 30_000_000L) { "截图超过 30 MB" }
            ImageIO.createImageInputStream(path.toFile()).use { stream ->
                val reader = ImageIO.getImageReaders(stream).asSequence().firstOrNull()
                    ?: error("图片格式无法读取")
                try {
                    reader.input = stream
                    val sourceWidth = reader.getWidth(0)
                    val sourceHeight = reader.getHeight(0)
                    // Multiplying as Long keeps a large width times height from overflowing Int.
                    require(sourceWidth.toLong() * sourceHeight <= 120_000_000) { "截图像素过多，请分段选择" }
                    val targetWidth = minOf(sourceWidth, 1600)
                    val scale = targetWidth.toDouble() / sourceWidth
                    val targetHeight = (sourceHeight * scale).toInt()
                    // At this height the loop yields exactly 40 strips, with tops from 0 to 39 ×
                    // 1680, which matches the overall cap below.
                    require(targetHeight <= 67_320) { "截图过长，请分批识别，避免漏掉末尾" }
                    // For a 3200 by 10000 source, scale is 0.5 and targetHeight is 5000, giving
                    // strips over rows 0–1800, 1680–3480 and 3360–5000; each shares 120 rows with
                    // the next, so a line cut at one edge appears whole in another.
                    buildList {
                        val overlap = 120
                        val body = 1_680
                        var top = 0
                        while (top < targetHeight) {
                            val bottom = minOf(top + body + overlap, targetHeight)
                            val sourceTop = (top / scale).toInt()
                            // Clamped so the source region never runs past the bottom of the
                            // image.
                            val readHeight = minOf(sourceHeight - sourceTop, ceil((bottom - top) / scale).toInt())
                            // Subsample while reading so only the needed rows are decoded at reduced resolution.
                            val step = (sourceWidth / targetWidth).coerceAtLeast(1)
                            val parameter = reader.defaultReadParam
                            parameter.setSourceRegion(Rectangle(0, sourceTop, sourceWidth, readHeight))
                            parameter.setSourceSubsampling(step, step, 0, 0)
                            val decoded = reader.read(0, parameter)
                            val destination = BufferedImage(targetWidth, bottom - top, BufferedImage.TYPE_INT_RGB)
                            val painter = destination.createGraphics()
                            painter.setRenderingHint(
                                RenderingHints.KEY_INTERPOLATION,
                                RenderingHints.VALUE_INTERPOLATION_BILINEAR,
                            )
                            // The integer step only roughly scales (a 2000-wide source gets step
                            // 1), so drawImage does the exact resize to targetWidth.
                            painter.drawImage(decoded, 0, 0, targetWidth, bottom - top, null)
                            painter.dispose()
                            val output = ByteArrayOutputStream()
                            ImageIO.write(destination, "jpg", output)
                            add(AiImage(output.toByteArray()))
                            // The last strip ends at targetHeight; otherwise the next strip starts
                            // body rows lower, inside the overlap.
                            if (bottom >= targetHeight) break
                            top += body
                        }
                    }
                } finally {
                    reader.dispose()
                }
            }
        }
        // These limits apply to all files together.
        require(slices.size <= 40 && slices.sumOf { it.bytes.size.toLong() } <= 30_000_000L) {
            "截图片段过多，请分批识别"
        }
        return slices
    }
}
