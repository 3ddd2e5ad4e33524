/*
 * Shows a chooser limited to folders and returns the chosen folder's absolute path, or null on
 * cancel.
 */
package com.velvonor.player.platform

import javax.swing.JFileChooser
import javax.swing.SwingUtilities

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun chooseLyricsFolder(): String? = withContext(Dispatchers.IO) {
    var result: String? = null
    // invokeAndWait shows the dialog on the Swing event thread and blocks until it closes, so
    // result is set before it is returned.
    SwingUtilities.invokeAndWait {
        val chooser = JFileChooser().apply {
            dialogTitle = "选择本地歌词目录"
            fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        }
        if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
            result = chooser.selectedFile.absolutePath
        }
    }
    result
}
