/*
 * Estimates a tempo in BPM and a 10..99 energy score from interleaved 16-bit little-endian PCM.
 * Frames are decimated, mixed to mono and turned into an RMS envelope, and positive envelope rises
 * are autocorrelated to pick a beat period. A 0 in the result means that value could not be
 * measured.
 */
package com.velvonor.player.audio

import kotlin.math.roundToInt
import kotlin.math.sqrt

object AudioFeatureAnalyzer {
    /**
     * Returns (0, 0) for under two seconds of frames or under 100 envelope steps; a trailing
     * partial frame is ignored.
     */
    fun analyzePcm(bytes: ByteArray, sampleRate: Int = 48_000, channels: Int = 2): Pair<Int, Int> {
        require(sampleRate in 1_000..384_000 && channels in 1..8)
        val frameBytes = channels * 2
        val frames = bytes.size / frameBytes
        if (frames < sampleRate * 2) return 0 to 0
        // Integer decimation factor: 48 kHz gives 4 and an analysis rate of 12000, 44.1 kHz gives
        // 3 and 14700, and rates below 24 kHz keep every frame.
        val analysisRate = (sampleRate / 12_000).coerceAtLeast(1)
        val downsampled = sampleRate / analysisRate
        val samples = frames / analysisRate
        val mono = FloatArray(samples)
        var out = 0
        var frame = 0
        while (frame < frames && out < mono.size) {
            val base = frame * frameBytes
            var sum = 0f
            for (channel in 0 until channels) {
                val offset = base + channel * 2
                val value = ((bytes[offset].toInt() and 0xff) or (bytes[offset + 1].toInt() shl 8)).toShort()
                sum += value / 32768f
            }
            mono[out++] = sum / channels
            frame += analysisRate
        }
        // At 12000 Hz the window is 240 samples (20 ms) and the step 120, so frameDuration is 100
        // envelope values per second.
        val windowSize = (downsampled * 0.02).roundToInt().coerceAtLeast(16)
        val step = (downsampled * 0.01).roundToInt().coerceAtLeast(8)
        val frameDuration = downsampled.toFloat() / step
        val count = (mono.size - windowSize) / step
        if (count < 100) return 0 to 0
        val envelope = FloatArray(count)
        var sumEnergy = 0.0
        var peak = 0f
        for (index in 0 until count) {
            var sumSquares = 0.0
            val start = index * step
            for (offset in 0 until windowSize) {
                val value = mono[start + offset]
                sumSquares += (value * value).toDouble()
            }
            val rms = sqrt(sumSquares / windowSize).toFloat()
            envelope[index] = rms
            sumEnergy += rms
            if (rms > peak) peak = rms
        }
        val averageEnergy = (sumEnergy / count).toFloat()
        // Energy score blends average and peak loudness into the 10..99 range
        val energy = (averageEnergy * 180f + peak * 40f).roundToInt().coerceIn(10, 99)
        val flux = FloatArray(count)
        for (index in 1 until count) {
            val delta = envelope[index] - envelope[index - 1]
            if (delta > 0f) flux[index] = delta
        }
        val minimumBpm = 55
        val maximumBpm = 205
        // At 100 values per second the lags run 29 (about 207 BPM) to 109 (about 55 BPM), capped
        // at half the envelope.
        val minimumLag = (frameDuration * 60f / maximumBpm).roundToInt().coerceAtLeast(2)
        val maximumLag = (frameDuration * 60f / minimumBpm).roundToInt().coerceAtMost(count / 2)
        var bestLag = 0
        var bestScore = -1f
        val scores = FloatArray(maximumLag + 1)
        // Autocorrelation of the onset flux over the plausible tempo lags
        for (lag in minimumLag..maximumLag) {
            var score = 0f
            for (index in 0 until count - lag) score += flux[index] * flux[index + lag]
            // Dividing by the overlap stops long lags losing score for having fewer products; the
            // strict > keeps the shortest lag on ties.
            scores[lag] = score / (count - lag)
            if (scores[lag] > bestScore) {
                bestScore = scores[lag]
                bestLag = lag
            }
        }
        if (bestLag <= 0 || bestScore <= 1e-8f) return 0 to energy
        // Prefer the double tempo when the half lag correlates nearly as well
        val halfLag = bestLag / 2
        // Example: bestLag 100 gives 60 BPM; halfLag 50 gives 120, inside 85..165, so it wins if
        // its score reaches 72% of the best.
        if (halfLag >= minimumLag && scores[halfLag] >= bestScore * 0.72f) {
            val halfBpm = (frameDuration * 60f / halfLag).roundToInt()
            if (halfBpm in 85 until 166) bestLag = halfLag
        }
        val bpm = (frameDuration * 60f / bestLag).roundToInt().coerceIn(minimumBpm, 210)
        return bpm to energy
    }
}
