/*
 * Lets the user pick a JavaScript song-source file and returns its text, or null if the dialog is
 * cancelled.
 */
package com.velvonor.player.platform

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference

import javax.swing.JFileChooser
import javax.swing.SwingUtilities
import javax.swing.filechooser.FileNameExtensionFilter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun chooseMusicSourceFile(): String? = withContext(Dispatchers.IO) {
    // The AtomicReference carries the chosen path out of the Swing-thread lambda back to this IO
    // thread.
    val selected = AtomicReference<Path?>()
    SwingUtilities.invokeAndWait {
        val chooser = JFileChooser().apply {
            dialogTitle = "导入 MusicFree 歌源"
            fileFilter = FileNameExtensionFilter(
                "JavaScript 歌源",
                "js",
            )
        }
        if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
            selected.set(chooser.selectedFile.toPath())
        }
    }
    // A file larger than 2,000,000 bytes makes require throw IllegalArgumentException before
    // anything is read.
    selected.get()?.let { path ->
        require(Files.size(path) <= 2_000_000L) {
            "歌源文件超过 2 MB"
        }
        Files.readString(path)
    }
}
