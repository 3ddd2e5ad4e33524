/*
 * Picks the FFmpeg binary: locate gathers overrides and packaging paths, and resolve returns the
 * first usable candidate.
 */
package com.velvonor.player.audio

import java.nio.file.Files
import java.nio.file.Path

internal object FfmpegExecutable {
    fun locate(): String = resolve(
        System.getProperty("os.name"),
        listOfNotNull(System.getProperty("resonance.ffmpeg"), System.getenv("RESONANCE_FFMPEG")),
        System.getProperty("compose.application.resources.dir"),
        System.getProperty("jpackage.app-path"),
    )

    internal fun resolve(osName: String, overrides: List<String>, resources: String?, launcher: String?): String {
        val win = osName.startsWith("Windows", true)
        val exe = if (win) "ffmpeg.exe" else "ffmpeg"
        // The order is overrides, then the resources directory, then a path beside the launcher;
        // on Windows a file need not be executable.
        val candidates = overrides + listOfNotNull(
            resources?.let { Path.of(it).resolve(exe).toString() },
            launcher?.let { Path.of(it).parent.resolve(if (win) "app/resources" else "../lib/app/resources").resolve(exe).normalize().toString() },
        )
        // A path that throws counts as unusable; when none fits, the bare name is returned for a
        // PATH lookup.
        return candidates.firstOrNull {
            it.isNotBlank() && runCatching {
                val p = Path.of(it); Files.isRegularFile(p) && (win || Files.isExecutable(p))
            }.getOrDefault(false)
        } ?: exe
    }
}
