/*
 * Decodes a track with an FFmpeg child process and plays the result on a Java Sound line. decode
 * exposes FFmpeg's stdout as PCM and sends its stderr to a temp log. output opens a line in the
 * same 48 kHz stereo signed 16-bit format, so the bytes pass straight through.
 */
package com.velvonor.player.audio

import com.velvonor.player.model.Track
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path
import java.net.URI
import java.util.concurrent.TimeUnit
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem

internal class FfmpegJavaSoundBackend : DesktopAudioBackend {
    override fun decode(track: Track, offset: Double, speed: Double): DecodedPcm {
        // The log outlives this call; close deletes it, or it is deleted at once if setup throws.
        val log = Files.createTempFile("resonance-playback-", ".log")
        try {
            val raw = requireNotNull(track.sourceUri) { "音频来源不可用，请重新定位文件" }
            // file: URIs become local paths; anything else is handed to FFmpeg as is.
            val source = if (raw.startsWith("file:")) Path.of(URI(raw)).toString() else raw
            val args = buildList {
                add(FfmpegExecutable.locate())
                // Putting -ss before -i seeks the input, so decoding starts at the offset in
                // seconds.
                addAll(listOf("-hide_banner", "-nostdin", "-loglevel", "error",
                    "-ss", offset.toString(), "-i", source,
                    "-map", "0:a:0", "-vn", "-sn", "-dn"))
                if (speed != 1.0) addAll(listOf("-af", DesktopPcmPlayer.tempoFilter(speed)))
                addAll(listOf("-ac", "2", "-ar", "48000", "-f", "s16le", "pipe:1"))
            }
            val process = ProcessBuilder(args).redirectError(log.toFile()).start()
            return object : DecodedPcm {
                override val input = process.inputStream
                override fun cancel() { process.toHandle().destroyForcibly() }
                override fun verifyCompleted() {
                    // Throws if FFmpeg is still running after 3 seconds; otherwise a nonzero exit
                    // is reported with the tail of the log.
                    check(process.waitFor(3, TimeUnit.SECONDS)) { "音频解码器未能正常结束" }
                    if (process.exitValue() != 0) {
                        throw IllegalStateException(errorTail(log).ifBlank { "FFmpeg 音频解码失败" })
                    }
                }
                // Kills the process first so the wait below stays short; errors while closing the
                // stream or waiting are ignored.
                override fun close() {
                    cancel()
                    runCatching { input.close() }
                    runCatching { process.waitFor(300, TimeUnit.MILLISECONDS) }
                    Files.deleteIfExists(log)
                }
            }
        } catch (error: Throwable) { Files.deleteIfExists(log); throw error }
    }

    // Last 500 characters of the final 2 KiB of the FFmpeg error log.
    private fun errorTail(path: Path): String = Files.newByteChannel(path).use { channel ->
        val size = channel.size(); channel.position((size - 2048).coerceAtLeast(0))
        val buffer = ByteBuffer.allocate(minOf(size, 2048L).toInt())
        while (buffer.hasRemaining() && channel.read(buffer) > 0) Unit
        String(buffer.array(), 0, buffer.position(), Charsets.UTF_8).takeLast(500)
    }

    override fun output(): PcmOutput {
        val format = AudioFormat(48_000f, 16, 2, true, false)
        val line = AudioSystem.getSourceDataLine(format)
        // 38_400 bytes is 9600 four-byte frames, which is 0.2 s at 48 kHz; a line that fails to
        // open is closed before the error is rethrown.
        try { line.open(format, 38_400) } catch (error: Throwable) { runCatching { line.close() }; throw error }
        return object : PcmOutput {
            override val available get() = line.available()
            override val framePosition get() = line.longFramePosition
            override fun start() = line.start()
            override fun stop() = line.stop()
            override fun write(bytes: ByteArray, offset: Int, length: Int) = line.write(bytes, offset, length)
            override fun close() { try { line.stop() } finally { line.close() } }
        }
    }
}
