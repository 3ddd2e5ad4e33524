/*
 * Derives a playback gain in dB from FFmpeg loudnorm analysis: arguments builds a run that
 * discards output and prints loudnorm JSON, and gainFromOutput parses the last such block.
 */
package com.velvonor.player.audio

import org.json.JSONObject

internal object LoudnessAnalysis {
    const val CACHE_VERSION = "r128-v1"
    const val FILTER = "loudnorm=I=-14:TP=-1:LRA=20:print_format=json"

    fun gainFromOutput(output: String): Float? { return try {
        val match = Regex("""\{[^{}]*"input_i"[^{}]*}""").findAll(output).lastOrNull() ?: return null
        val json = JSONObject(match.value)
        val integrated = json.optString("input_i").toFloatOrNull() ?: return null
        val peak = json.optString("input_tp").toFloatOrNull() ?: return null
        if (!integrated.isFinite() || !peak.isFinite()) return null
        // Input at -20 LUFS with a peak of -3 dB gives min(6, 2, 14) = 2 dB; the result never
        // drops below -60.
        minOf(-14f - integrated, -1f - peak, 14f).coerceAtLeast(-60f)
    } catch (e: Exception) {
        null
    } }

    fun arguments(input: String) = arrayOf("-hide_banner", "-nostdin", "-nostats", "-i", input,
        "-map", "0:a:0", "-vn", "-sn", "-dn", "-af", FILTER, "-f", "null", "-")
}
