/*
 * Applies smoothed gain, optional centre-vocal reduction and tone or stereo presets in place to
 * interleaved 16-bit little-endian PCM in a byte array. process decodes each frame to doubles in
 * [-1, 1), runs suppression and the chosen preset filter (stereo only), scales by a ramped gain,
 * and writes back through applySample's soft limiter. Filter states, the delay line and the gain
 * ramp persist between calls, so buffers of one stream must be passed in playback order. Input
 * with any channel count other than two gets only gain and limiting.
 */
package com.velvonor.player.audio

import com.velvonor.player.model.AudioEffectPreset
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.tanh

class PcmGainProcessor(
    initialGain: Double = 1.0,
    private val sampleRate: Int = 48_000,
    private val channels: Int = 2,
    initialVocalSuppression: Double = 0.0,
    initialPreset: AudioEffectPreset = AudioEffectPreset.Off,
) {
    private var currentGain = initialGain
    /**
     * Last clamped target; process starts a new ramp only when a call's target differs from it,
     * and step is the per-frame increment over the remaining frames.
     */
    private var previousTarget = initialGain
    private var step = 0.0
    private var remaining = 0

    // Vocal suppression state: center removal.
    private var currentVocalSuppression: Double = initialVocalSuppression.coerceIn(0.0, 1.0)
    private var currentPreset: AudioEffectPreset = initialPreset

    // Low-pass filter state for center extraction (used by vocal suppression)
    private var lowPassState: Double = 0.0
    /**
     * One-pole low-pass coefficient approximating 2π·fc/fs; at 48000 Hz and 160 Hz it is about
     * 0.0209, and the clamp keeps it between 0 and 1 for unusual sample rates.
     */
    private val lowPassAlpha: Double = (2.0 * PI * 160.0 / sampleRate).coerceIn(0.001, 0.2)

    // Bass state (low-pass), used by bass boost, pop and rock presets
    private var bassStateL: Double = 0.0
    private var bassStateR: Double = 0.0
    private val bassAlpha: Double = (2.0 * PI * 180.0 / sampleRate).coerceIn(0.001, 0.2)

    // Mid-range bandpass states (used by vocal boost and pop presets)
    private var midLowStateL: Double = 0.0
    private var midLowStateR: Double = 0.0
    private val midLowAlpha: Double = (2.0 * PI * 600.0 / sampleRate).coerceIn(0.001, 0.2)

    private var midHighStateL: Double = 0.0
    private var midHighStateR: Double = 0.0
    private val midHighAlpha: Double = (2.0 * PI * 3200.0 / sampleRate).coerceIn(0.001, 0.5)

    // Treble state (low-pass), used by rock preset
    private var trebleLowStateL: Double = 0.0
    private var trebleLowStateR: Double = 0.0
    private val trebleLowAlpha: Double = (2.0 * PI * 4500.0 / sampleRate).coerceIn(0.001, 0.6)

    // Surround preset: simple Haas short delay on side-channel
    private val surroundDelaySize: Int = (sampleRate * 0.012).toInt().coerceAtLeast(1)
    private val surroundDelayBuffer = DoubleArray(surroundDelaySize)
    private var surroundDelayIndex: Int = 0

    /**
     * Select an audio effect preset for subsequent process calls.
     */
    fun setPreset(preset: AudioEffectPreset) {
        currentPreset = preset
        // Karaoke forces full suppression, and leaving it resets a level of 1.0 to 0, while a
        // partial level below 1.0 survives preset changes.
        if (preset == AudioEffectPreset.Karaoke) {
            currentVocalSuppression = 1.0
        } else if (currentVocalSuppression >= 1.0) {
            currentVocalSuppression = 0.0
        }
    }

    fun process(
        bytes: ByteArray,
        count: Int,
        targetGain: Double,
        vocalSuppression: Double = currentVocalSuppression,
        preset: AudioEffectPreset = currentPreset,
    ) {
        // NaN or infinite gain becomes 0 (silence); finite values are clamped to 0..8.
        val target = targetGain.takeIf { it.isFinite() }?.coerceIn(0.0, 8.0) ?: 0.0
        val targetVocal = if (preset == AudioEffectPreset.Karaoke) 1.0 else vocalSuppression.coerceIn(0.0, 1.0)
        currentVocalSuppression = targetVocal
        currentPreset = preset
        if (target != previousTarget) {
            // The ramp lasts 0.192 s, 9216 frames at 48 kHz, starting from the current and
            // possibly mid-ramp gain; going from 1.0 to 2.0 gives a step of about 0.000109 per
            // frame.
            remaining = (sampleRate * 0.192).toInt().coerceAtLeast(1)
            step = (target - currentGain) / remaining
            previousTarget = target
        }
        // Bytes beyond the last whole frame are left untouched.
        val frames = count / (channels * 2)

        if (channels == 2) {
            for (frame in 0 until frames) {
                if (remaining > 0) {
                    currentGain += step; remaining -= 1
                    // Snaps to the exact target so accumulated rounding in step cannot leave the
                    // gain slightly off.
                    if (remaining == 0) currentGain = previousTarget
                }
                val lOffset = frame * 4
                val rOffset = lOffset + 2
                // Low byte is masked to avoid sign extension and the high byte shifted up; toShort
                // then restores the sign, so bytes 0x00, 0x80 decode to -32768, which becomes
                // -1.0.
                val inputK = bytes[lOffset].toInt() and 0xFF or (bytes[lOffset + 1].toInt() shl 8)
                val inputL = inputK.toShort().toInt()
                val inputR = (bytes[rOffset].toInt() and 0xFF) or (bytes[rOffset + 1].toInt() shl 8)
                val inputRS = inputR.toShort().toInt()
                var outputL = inputL.toDouble() / 32768.0
                var outputR = inputRS.toDouble() / 32768.0

                if (currentVocalSuppression > 0.0) {
                    val mid = (outputL + outputR) * 0.5
                    // Mid minus its 160 Hz low-pass keeps only centre content above that
                    // frequency, so bass shared by both channels stays while vocals are reduced in
                    // proportion to the suppression level.
                    lowPassState += lowPassAlpha * (mid - lowPassState)
                    val center = mid - lowPassState
                    outputL -= center * currentVocalSuppression
                    outputR -= center * currentVocalSuppression
                }

                when (currentPreset) {
                    AudioEffectPreset.BassBoost -> {
                        // Each channel's low-passed signal below about 180 Hz is added back at
                        // 0.7, raising the bass.
                        bassStateL += bassAlpha * (outputL - bassStateL)
                        bassStateR += bassAlpha * (outputR - bassStateR)
                        outputL += 0.7 * bassStateL
                        outputR += 0.7 * bassStateR
                    }
                    AudioEffectPreset.Vocal -> {
                        midLowStateL += midLowAlpha * (outputL - midLowStateL)
                        midLowStateR += midLowAlpha * (outputR - midLowStateR)
                        midHighStateL += midHighAlpha * (outputL - midHighStateL)
                        midHighStateR += midHighAlpha * (outputR - midHighStateR)
                        // Difference of the 3200 Hz and 600 Hz low-passes approximates the band
                        // between them, where vocals sit.
                        val midBandL = midHighStateL - midLowStateL
                        val midBandR = midHighStateR - midLowStateR
                        outputL += 0.65 * midBandL
                        outputR += 0.65 * midBandR
                    }
                    AudioEffectPreset.Pop -> {
                        // Moderate bass lift + mild vocal clarity
                        bassStateL += bassAlpha * (outputL - bassStateL)
                        bassStateR += bassAlpha * (outputR - bassStateR)
                        midLowStateL += midLowAlpha * (outputL - midLowStateL)
                        midLowStateR += midLowAlpha * (outputR - midLowStateR)
                        midHighStateL += midHighAlpha * (outputL - midHighStateL)
                        midHighStateR += midHighAlpha * (outputR - midHighStateR)
                        val midBandL = midHighStateL - midLowStateL
                        val midBandR = midHighStateR - midLowStateR
                        outputL += 0.35 * bassStateL + 0.30 * midBandL
                        outputR += 0.35 * bassStateR + 0.30 * midBandR
                    }
                    AudioEffectPreset.Rock -> {
                        // Strong bass + treble emphasis
                        bassStateL += bassAlpha * (outputL - bassStateL)
                        bassStateR += bassAlpha * (outputR - bassStateR)
                        trebleLowStateL += trebleLowAlpha * (outputL - trebleLowStateL)
                        trebleLowStateR += trebleLowAlpha * (outputR - trebleLowStateR)
                        // Signal minus its 4500 Hz low-pass leaves the treble above it.
                        val trebleL = outputL - trebleLowStateL
                        val trebleR = outputR - trebleLowStateR
                        outputL += 0.55 * bassStateL + 0.45 * trebleL
                        outputR += 0.55 * bassStateR + 0.45 * trebleR
                    }
                    AudioEffectPreset.Surround -> {
                        val mid = (outputL + outputR) * 0.5
                        val side = (outputL - outputR) * 0.5
                        // Reading the slot before overwriting it yields the side value from
                        // surroundDelaySize frames earlier, making the buffer a circular delay
                        // line.
                        val delayed = surroundDelayBuffer[surroundDelayIndex]
                        surroundDelayBuffer[surroundDelayIndex] = side
                        surroundDelayIndex = (surroundDelayIndex + 1) % surroundDelaySize
                        // Widening can push samples past full scale; applySample's limiter absorbs
                        // the excess.
                        val widenedSide = side * 1.35 + delayed * 0.2
                        outputL = (mid + widenedSide)
                        outputR = (mid - widenedSide)
                    }
                    // Karaoke changes no tone here; its effect comes only from the suppression
                    // step.
                    AudioEffectPreset.Off, AudioEffectPreset.Karaoke -> {}
                }

                // Gain is applied after every effect, so ramps also scale the boosted bands.
                applySample(bytes, lOffset, outputL * currentGain)
                applySample(bytes, rOffset, outputR * currentGain)
            }
        } else {
            for (frame in 0 until frames) {
                if (remaining > 0) {
                    currentGain += step; remaining -= 1
                    if (remaining == 0) currentGain = previousTarget
                }
                for (channel in 0 until channels) {
                    // Interleaved layout: channel samples of one frame are adjacent, two bytes
                    // each.
                    val offset = (frame * channels + channel) * 2
                    val bl = bytes[offset].toInt() and 0xFF
                    val bh = bytes[offset + 1].toInt()
                    val sample = ((bh shl 8) or bl).toShort().toInt()
                    applySample(bytes, offset, (sample.toDouble() / 32768.0) * currentGain)
                }
            }
        }
    }

    private fun applySample(bytes: ByteArray, offset: Int, amplified: Double) {
        val source = abs(amplified)
        // Below 0.98 the sample passes unchanged; above, tanh compresses the excess so magnitude
        // approaches but never exceeds 1.0, e.g. 1.0 becomes 0.98 + 0.02·tanh(1) ≈ 0.9952.
        val limited = if (source <= 0.98) amplified else (0.98 + 0.02 * tanh((source - 0.98) / 0.02)) * if (amplified < 0.0) -1.0 else 1.0
        // toInt truncates toward zero and the clamp maps +1.0 (32768) to 32767.
        val output = (limited * 32768.0).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
        // Written back little-endian, low byte first, matching the decode in process.
        bytes[offset] = output.toByte()
        bytes[offset + 1] = (output shr 8).toByte()
    }
}
