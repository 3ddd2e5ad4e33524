/*
 * Runs on-device text recognition over screenshots in two ONNX Runtime stages. recognize checks
 * the input limits, builds one set of session options and a character dictionary, verifies and
 * opens a detection model and a recognition model, then decodes each image. For each image, detect
 * finds text boxes and read decodes each box into text. Both stages build their input through
 * tensor, which bilinearly resamples a crop into a channel-major float array. The sessions are
 * shared by all images and closed at the end, and cancellation is checked before each image and
 * each box.
 */
package com.velvonor.player.ocr

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtLoggingLevel
import ai.onnxruntime.OrtSession
import com.velvonor.player.model.AiImage
import com.velvonor.player.model.ImportProgress
import java.io.BufferedReader
import java.io.InputStream
import java.nio.FloatBuffer
import java.security.MessageDigest
import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * asset opens bundled files by relative path and decode turns raw image bytes into OcrPixels.
 */
class PaddleScreenshotOcr(
    private val asset: (String) -> InputStream,
    private val decode: (ByteArray) -> OcrPixels
) : ScreenshotOcr {
    /**
     * Returns one OcrPage per input image, in input order. A LinkageError, such as a native
     * library that fails to load, is rethrown as an IllegalStateException.
     */
    override suspend fun recognize(images: List<AiImage>, progress: (ImportProgress) -> Unit): List<OcrPage> = try {
        withContext(Dispatchers.Default) {
            // This accepts 1 to 40 images totalling at most 30,000,000 bytes, and fails before any
            // model is read.
            require(images.size in 1..40 && images.sumOf { it.bytes.size.toLong() } <= 30_000_000) { "截图过多或过大，请分批选择" }
            val environment = OrtEnvironment.getEnvironment()
            // The same options configure both sessions.
            OrtSession.SessionOptions().use { options ->
                options.setIntraOpNumThreads(2)
            options.setInterOpNumThreads(1)
                options.setCPUArenaAllocator(false)
                options.setMemoryPatternOptimization(false)
                options.setSessionLogLevel(OrtLoggingLevel.ORT_LOGGING_LEVEL_ERROR)
                // Index 0 is the blank class for CTC decoding, then one entry per file line, then
                // a trailing space. A 100-line file gives 102 entries, which read requires to
                // equal the model's class count.
                val dictionary = listOf("") +
                    asset("ocr/characters.txt").bufferedReader().use(BufferedReader::readLines) + " "
                progress(ImportProgress("加载本地 OCR", "", 0, 0, null, "图片在本机处理，不调用识图 API"))
                // Each model's hash is checked before its session is created. The reader is nested
                // inside the detector, so both close in reverse order.
                environment.createSession(model("det", "a431985659dc921974177a95adcfbb90fd9e51989a5e04d70d0b75f597b6e61d"), options).use { detector ->
                environment.createSession(model("rec", "da72dc72ca4dc220df0dfde68c1dedc31c58d3e76a25871122e5056227d50092"), options).use { reader ->
                    images.mapIndexed { index, picture ->
                        currentCoroutineContext().ensureActive()
                        // The fraction counts finished images: the third of four reports 2/4 =
                        // 0.5, and it never reaches 1 here.
                        progress(ImportProgress(
                            "本地识别截图",
                            "第 ${index + 1} / ${images.size} 片",
                            index,
                            images.size,
                            index.toFloat() / images.size
                        ))
                        val image = decode(picture.bytes)
                        // This is checked per image after decoding, so one oversized image fails
                        // the whole call even after earlier images were processed.
                        require(image.width <= 2000 && image.height <= 2200) { "截图分片尺寸过大，请重新选择图片" }
                        val lines = mutableListOf<OcrLine>()
                        detect(environment, detector, image).forEach { box ->
                            currentCoroutineContext().ensureActive()
                            val (text, score) = read(environment, reader, image, box, dictionary)
                            // Only non-blank lines whose average character score is at least 0.5
                            // are kept, and they keep the detector's box coordinates.
                            if (text.isNotBlank() && score >= 0.5f) lines += box.copy(text = text.trim(), confidence = score)
                        }
                        // Lines are sorted by top, then left, to give reading order.
                        OcrPage(image.width, image.height, lines.sortedWith(compareBy(OcrLine::top, OcrLine::left)))
                    }
                }
            }
            }
        }
    } catch (exception: LinkageError) {
        throw IllegalStateException("本机无法加载本地 OCR 引擎，请安装完整正式版或在设置切换到云端 API", exception)
    }

    /**
     * Reads the whole asset, hashes it with SHA-256 as lowercase hex and throws
     * IllegalStateException if the hash differs from expected.
     */
    private fun model(name: String, expected: String): ByteArray {
        val bytes = asset("ocr/$name.onnx").use { it.readBytes() }
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        check(digest == expected) { "本地 OCR 模型损坏，请重新安装正式版，或在设置切换到云端 API" }
        return bytes
    }

    private fun detect(env: OrtEnvironment, session: OrtSession, image: OcrPixels): List<OcrLine> {
        // The longest side shrinks to at most 960 and is never enlarged. Each side then rounds to
        // a multiple of 32, with a minimum of 32. For 1080x2000 the scale is 0.48, giving 960 high
        // and 518.4 → 512 wide.
        val scale = min(1.0, 960.0 / maxOf(image.width, image.height))
        val width = ((image.width * scale / 32).roundToInt() * 32).coerceAtLeast(32)
        val height = ((image.height * scale / 32).roundToInt() * 32).coerceAtLeast(32)
        val whole = OcrLine("", 0, 0, image.width, image.height)
        // The crop is the whole image and paddedWidth equals width, so no padding is added.
        val input = tensor(image, whole, width, height, width, detector = true)
        val tensor = OnnxTensor.createTensor(env, FloatBuffer.wrap(input), longArrayOf(1, 3, height.toLong(), width.toLong()))
        tensor.use {
            session.run(mapOf(session.inputNames.first() to it)).use { result ->
                val output = result[0] as OnnxTensor
                val shape = output.info.shape
                // The map size comes from the output shape rather than being assumed equal to the
                // input size. Boxes are scaled back by the image-to-map ratio.
                val mapHeight = shape[shape.size - 2].toInt()
                val mapWidth = shape.last().toInt()
                val pixels = output.floatBuffer
                val seen = BooleanArray(mapWidth * mapHeight)
                val queue = IntArray(seen.size)
                val boxes = mutableListOf<OcrLine>()
                // Flood-fill each connected region above the text threshold into a padded box
                for (start in seen.indices) {
                    // Pixels scoring 0.3 or more seed and extend a region.
                    if (seen[start] || pixels.get(start) < 0.3f) continue
                    // Each pixel is queued at most once, so a queue the size of the map cannot
                    // overflow.
                    var head = 0; var tail = 0; queue[tail++] = start; seen[start] = true
                    var left = mapWidth; var top = mapHeight; var right = 0; var bottom = 0; var sum = 0f
                    while (head < tail) {
                        val value = queue[head++]; val x = value % mapWidth; val y = value / mapWidth
                        left = minOf(left, x); right = maxOf(right, x); top = minOf(top, y); bottom = maxOf(bottom, y)
                        sum += pixels.get(value)
                        // This uses 8-connectivity, so diagonal neighbours join the region.
                        for (yy in y - 1..y + 1) for (xx in x - 1..x + 1) {
                            if (xx !in 0 until mapWidth || yy !in 0 until mapHeight) continue
                            val next = yy * mapWidth + xx
                            if (!seen[next] && pixels.get(next) >= 0.3f) { seen[next] = true; queue[tail++] = next }
                        }
                    }
                    // A region is dropped if it spans fewer than 4 columns or fewer than 3 rows,
                    // or if its mean score is under 0.6.
                    if (right - left < 3 || bottom - top < 2 || sum / tail < 0.6f) continue
                    val area = (right - left + 1f) * (bottom - top + 1f)
                    val perimeter = 2f * ((right - left) + (bottom - top) + 2f)
                    // Each side is padded by area × 1.5 / perimeter. A 40x10 region gives 400 ×
                    // 1.5 / 100 = 6 map pixels.
                    val distance = area * 1.5f / perimeter
                    boxes += OcrLine(
                        "",
                        (((left - distance) * image.width / mapWidth).toInt()).coerceAtLeast(0),
                        (((top - distance) * image.height / mapHeight).toInt()).coerceAtLeast(0),
                        (((right + distance + 1) * image.width / mapWidth).toInt()).coerceAtMost(image.width),
                        (((bottom + distance + 1) * image.height / mapHeight).toInt()).coerceAtMost(image.height)
                    )
                    // This fails as soon as a 501st box is added.
                    check(boxes.size <= 500) { "截图文字过于密集，请分段选择" }
                }
                return boxes.sortedWith(compareBy(OcrLine::top, OcrLine::left))
            }
        }
    }

    private fun read(
        env: OrtEnvironment,
        session: OrtSession,
        image: OcrPixels,
        box: OcrLine,
        dictionary: List<String>
    ): Pair<String, Float> {
        // The box is scaled to height 48 while keeping its aspect ratio, with the width clamped to
        // 8..1280. A 200x30 box gives 48 × 200 / 30 = 320.
        val width = ceil(48.0 * (box.right - box.left) / box.height).toInt().coerceIn(8, 1280)
        // Columns past width stay zero, which the recognizer normalization turns into mid-gray.
        val paddedWidth = maxOf(320, width)
        val input = tensor(image, box, width, 48, paddedWidth, detector = false)
        val tensor = OnnxTensor.createTensor(env, FloatBuffer.wrap(input), longArrayOf(1, 3, 48, paddedWidth.toLong()))
        tensor.use {
            session.run(mapOf(session.inputNames.first() to it)).use { result ->
                val output = result[0] as OnnxTensor
                val shape = output.info.shape
                val classes = shape.last().toInt()
                val timeSteps = shape[shape.size - 2].toInt()
                // The class count must match the dictionary, or dictionary[best] could index the
                // wrong entry.
                check(classes == dictionary.size) { "本地 OCR 字典与模型不匹配" }
                val values = output.floatBuffer
                val text = StringBuilder()
                var previous = -1
                var score = 0f
                var letters = 0
                // Greedy CTC decoding takes the argmax class at each step and skips blanks and
                // repeats of the previous step. A blank between two equal classes lets a letter
                // appear twice.
                repeat(timeSteps) { step ->
                    var best = 0
                    var probability = values.get(step * classes)
                    for (column in 1 until classes) {
                        val value = values.get(step * classes + column)
                        if (value > probability) { best = column; probability = value }
                    }
                    if (best != 0 && best != previous) { text.append(dictionary[best]); score += probability; letters++ }
                    previous = best
                }
                // The score is the mean top probability of the emitted characters, or 0 when none
                // are emitted.
                return text.toString() to if (letters == 0) 0f else score / letters
            }
        }
    }

    private fun tensor(
        image: OcrPixels,
        crop: OcrLine,
        width: Int,
        height: Int,
        paddedWidth: Int,
        detector: Boolean
    ): FloatArray {
        // The layout is channel, then row, then column, with rows paddedWidth long.
        val data = FloatArray(3 * height * paddedWidth)
        val mean = floatArrayOf(0.485f, 0.456f, 0.406f)
        val deviation = floatArrayOf(0.229f, 0.224f, 0.225f)
        for (y in 0 until height) {
            // Pixel centres map onto the crop and are clamped to the image. For y = 0, height 48
            // and a 96-pixel crop at top 10, sourceY = 10 + 0.5 × 2 − 0.5 = 10.5.
            val sourceY = (crop.top + (y + 0.5) * crop.height / height - 0.5)
                .coerceIn(0.0, (image.height - 1).toDouble())
            val top = sourceY.toInt()
            val bottom = (top + 1).coerceAtMost(image.height - 1)
            val ratioY = (sourceY - top).toFloat()
            for (x in 0 until width) {
                val sourceX = (crop.left + (x + 0.5) * (crop.right - crop.left) / width - 0.5)
                    .coerceIn(0.0, (image.width - 1).toDouble())
                val left = sourceX.toInt()
                val right = (left + 1).coerceAtMost(image.width - 1)
                val ratioX = (sourceX - left).toFloat()
                for (channel in 0..2) {
                    // Channel 0 reads the lowest byte, 1 the next and 2 the third; the top byte is
                    // never read.
                    fun rgb(xx: Int, yy: Int): Float = ((image.argb[yy * image.width + xx] ushr (8 * channel)) and 0xff).toFloat()
                    val colorTop = rgb(left, top) * (1 - ratioX) + rgb(right, top) * ratioX
                    val colorBottom = rgb(left, bottom) * (1 - ratioX) + rgb(right, bottom) * ratioX
                    val value = (colorTop * (1 - ratioY) + colorBottom * ratioY) / 255f
                    // The detector uses per-channel mean and deviation, while the recognizer maps
                    // 0..1 to -1..1.
                    data[channel * height * paddedWidth + y * paddedWidth + x] = if (detector) (value - mean[channel]) / deviation[channel] else (value - 0.5f) / 0.5f
                }
            }
        }
        return data
    }
}
