/*
 * Asks the user to relocate a track's audio through a Swing file chooser. Returns a copy of the
 * track pointing at the chosen file, with a detected MIME type, or null when the dialog is
 * cancelled.
 */
package com.velvonor.player.platform

internal suspend fun pickReplacementAudio(track: com.velvonor.player.model.Track): com.velvonor.player.model.Track? {
    // Carries the selection from the Swing event thread back to the caller, which invokeAndWait
    // blocks until the dialog closes.
    val picked = java.util.concurrent.atomic.AtomicReference<java.io.File?>()
    javax.swing.SwingUtilities.invokeAndWait {
        val chooser = javax.swing.JFileChooser()
        chooser.dialogTitle = "为「${track.title}」重新定位音频"
        val ss = arrayOf("mp3", "flac", "m4a", "aac", "ogg", "opus", "wav", "wma", "ape")
        chooser.fileFilter = javax.swing.filechooser.FileNameExtensionFilter("音频文件", *ss)
        if (chooser.showOpenDialog(null) == javax.swing.JFileChooser.APPROVE_OPTION) {
            picked.set(chooser.selectedFile)
        }
    }
    val file = picked.get() ?: return null
    // Throws IllegalArgumentException when the selection is not a regular file.
    require(file.isFile) { "请选择可读取的音频文件" }

    val path = file.absolutePath
    // The probed type wins, and the extension is only a fallback. Extensions not listed, such as
    // wma or ape, default to audio/mpeg.
    val mime = java.nio.file.Files.probeContentType(file.toPath()) ?: when (file.extension.lowercase()) {
        "flac" -> "audio/flac"
        "m4a" -> "audio/mp4"
        "wav" -> "audio/wav"
        "ogg", "opus" -> "audio/ogg"
        "aac" -> "audio/aac"
        else -> "audio/mpeg"
    }
    return track.copy(sourceUri = path, mimeType = mime)
}
