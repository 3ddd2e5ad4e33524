/*
 * Runs the located executable over a source and parses its log into a loudness gain, or null on a
 * non-zero exit. A mutex allows one analysis at a time per instance, and the 180-second timeout
 * interrupts the blocking wait.
 */
package com.velvonor.player.audio

import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout

class DesktopLoudnessAnalyzer {
    private val mutex = Mutex()

    suspend fun analyze(source: String): Float? = mutex.withLock {
        // file: URIs become local paths; other sources pass through unchanged.
        val input = if (source.startsWith("file:")) Path.of(URI(source)).toString() else source
        withTimeout(180_000L) {
            runInterruptible(Dispatchers.IO) {
                // Output and errors go to a temp file, so the process cannot stall on a full pipe.
                val log = Files.createTempFile("resonance-loudness-", ".log")
                val process = ProcessBuilder(listOf(FfmpegExecutable.locate()) + LoudnessAnalysis.arguments(input))
                    .redirectErrorStream(true)
                    .redirectOutput(log.toFile())
                    .start()
                try {
                    if (process.waitFor() != 0) null else LoudnessAnalysis.gainFromOutput(Files.readString(log))
                } finally {
                    // Still alive only after an interrupt: it is killed, given 3 seconds, and the
                    // interrupt flag restored if that wait is interrupted.
                    if (process.isAlive) {
                        process.destroyForcibly()
                        try {
                            process.waitFor(3, TimeUnit.SECONDS)
                        } catch (_: InterruptedException) {
                            Thread.currentThread().interrupt()
                        }
                    }
                    Files.deleteIfExists(log)
                }
            }
        }
    }
}
