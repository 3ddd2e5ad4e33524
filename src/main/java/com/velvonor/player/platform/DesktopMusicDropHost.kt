package com.velvonor.player.platform

import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.DragData
import androidx.compose.ui.draganddrop.dragData

/**
 * The window content, with files and folders dropped anywhere on it handed to the library import
 * (through services.externalMusicImports, so the drop joins the same import the app runs).
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun DesktopMusicDropHost(services: DesktopPlatformServices, content: @Composable () -> Unit) {
    // Kept across recompositions; a new target is made only when services changes.
    val target = remember(services) {
        object : DragAndDropTarget {
            override fun onDrop(event: DragAndDropEvent): Boolean {
                // Only a list of files is taken; text or images dropped on the window are refused.
                val files = (event.dragData() as? DragData.FilesList)?.readFiles().orEmpty()
                // False rejects the drop, which also happens when the import queue is full.
                return files.isNotEmpty() && services.requestMusicImport(files)
            }
        }
    }
    // Only file drags get a target, so the window does not react to other drags.
    Box(
        Modifier.fillMaxSize().dragAndDropTarget(
            shouldStartDragAndDrop = { it.dragData() is DragData.FilesList },
            target = target,
        ),
    ) {
        content()
    }
}
