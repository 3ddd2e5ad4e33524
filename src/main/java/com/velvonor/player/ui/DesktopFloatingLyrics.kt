/*
 * Shows the current lyric line and its translation in a borderless, always-on-top desktop window,
 * driven entirely by the player, lyrics and settings passed in. Closing, locking and unlocking all
 * go out through onSettingsChange as a copied settings object, so the window changes only after
 * the caller passes the new settings back. Locking disables focus and resizing, and on Windows it
 * makes the window ignore clicks through its extended style. On Linux the window is opaque and is
 * dragged by a hand-written pointer handler instead of WindowDraggableArea.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import com.velvonor.player.model.LyricsUiState
import com.velvonor.player.model.MusicFeatureSettings
import com.velvonor.player.model.PlayerState
import com.velvonor.player.platform.floatingLyricLines
import com.sun.jna.Native
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import java.awt.MouseInfo
import java.awt.Point

@Composable
fun DesktopFloatingLyricsWindow(
    player: PlayerState,
    lyrics: LyricsUiState,
    settings: MusicFeatureSettings,
    onSettingsChange: (MusicFeatureSettings) -> Unit,
    onTogglePlay: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit
) {
    // Remembered across recompositions, so the bottom-centre placement and the 760 by 140 dp size
    // apply only on first composition. Later drags and resizes are kept in this state.
    val windowState = rememberWindowState(
        position = WindowPosition.Aligned(Alignment.BottomCenter),
        width = 760.dp,
        height = 140.dp
    )
    val locked = settings.floatingLyricsLocked
    // The check ignores case, so any OS name starting with Linux gets an opaque window and the
    // manual drag path.
    val transparentSupported = !System.getProperty("os.name").startsWith("Linux", true)
    val usesLinuxDragFallback = !transparentSupported
    // Reruns when the font size or the lock changes and recomputes only the height, keeping the
    // current width. For size 28 unlocked: 28 × 4.3 + 64 = 184.4 dp. Locked on a non-Linux system:
    // 28 × 4.3 + 24 = 144.4 dp, because the control row is hidden there.
    LaunchedEffect(settings.floatingLyricsSize, locked) {
        val width = windowState.size.width
        val height = (settings.floatingLyricsSize * 4.3 + if (locked && !usesLinuxDragFallback) 24 else 64).toFloat().dp
        windowState.size = DpSize(width, height)
    }
    val (current, translation) = floatingLyricLines(player, lyrics, settings)
    Window(
        onCloseRequest = { onSettingsChange(settings.copy(floatingLyrics = false)) },
        state = windowState,
        title = "Resonance 桌面歌词",
        undecorated = true,
        transparent = transparentSupported,
        alwaysOnTop = true,
        focusable = !locked,
        resizable = !locked
    ) {
        // Keyed on window and locked, so the style is written again on each lock toggle.
        DisposableEffect(window, locked) {
            if (System.getProperty("os.name").startsWith("Windows")) {
                // Locked windows let mouse clicks pass through (GWL_EXSTYLE, WS_EX_TRANSPARENT, WS_EX_LAYERED)
                val hwnd = WinDef.HWND(Native.getWindowPointer(window))
                val user32 = User32.INSTANCE
                val currentStyle = user32.GetWindowLong(hwnd, -20)
                // Locking sets both bits. Unlocking clears only the transparent bit and leaves the
                // layered bit set.
                val lockedStyle = currentStyle or 0x20 or 0x80000
                val unlockedStyle = currentStyle and 0x20.inv()
                user32.SetWindowLong(hwnd, -20, if (locked) lockedStyle else unlockedStyle)
            }
            onDispose { }
        }
        val density = LocalDensity.current.density
        // Without transparency support the window is moved by hand, following the mouse pointer
        val linuxDragHandle = if (usesLinuxDragFallback && !locked) {
            // The keys restart the gesture detector when the window or density changes, which
            // drops any drag in progress.
            Modifier.pointerInput(window, density) {
                var startWindow: Point? = null
                var startPointer: Point? = null
                // Uses screen pointer positions recorded at drag start rather than the gesture's
                // local offset. The local offset is measured inside the window, which is itself
                // moving.
                detectDragGestures(
                    onDragStart = {
                        startWindow = window.location
                        startPointer = MouseInfo.getPointerInfo()?.location
                    },
                    onDrag = { change, _ ->
                        val initialWindow = startWindow
                        val initialPointer = startPointer
                        val currentPointer = MouseInfo.getPointerInfo()?.location
                        if (initialWindow != null && initialPointer != null && currentPointer != null) {
                            // The new position is the window's start plus the pointer's movement.
                            // A window at x 100, with the pointer pressed at 500 and now at 530,
                            // gives nextX 130.
                            val nextX = initialWindow.x + currentPointer.x - initialPointer.x
                            val nextY = initialWindow.y + currentPointer.y - initialPointer.y
                            window.setLocation(nextX, nextY)
                            // The AWT location is scaled by the screen transform and divided by
                            // Compose density before becoming dp. With scale 1.5 and density 1.5,
                            // nextX 130 stays 130 dp. This keeps windowState matching the location
                            // just set on the window.
                            val scaleX = window.graphicsConfiguration.defaultTransform.scaleX
                            val scaleY = window.graphicsConfiguration.defaultTransform.scaleY
                            windowState.position = WindowPosition.Absolute(
                                (nextX * scaleX / density).toFloat().dp,
                                (nextY * scaleY / density).toFloat().dp
                            )
                        }
                        change.consume()
                    }
                )
            }
        } else Modifier
        val dragArea: @Composable () -> Unit = {
                Column(
            modifier = Modifier
                .fillMaxSize()
                .then(linuxDragHandle)
                .testTag("floating-lyrics-drag-area")
                .background(Color(if (transparentSupported) 0xB0182024 else 0xFF182024))
                .padding(horizontal = 18.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // On the Linux path the controls stay visible even when locked, so the unlock button
            // can still be pressed. Elsewhere a locked window shows no controls.
            if (!locked || usesLinuxDragFallback) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                // The label depends on state: unlock when locked, plain lock on the Linux path,
                // and lock-with-click-through elsewhere.
                TextButton(onClick = { onSettingsChange(settings.copy(floatingLyricsLocked = !locked)) }) {
                    Text(
                        when {
                            locked -> "解锁位置"
                            usesLinuxDragFallback -> "锁定位置"
                            else -> "锁定并穿透"
                        },
                        color = Color.White
                    )
                }
                // Has the same effect as the window's close request: it turns the floatingLyrics
                // setting off.
                IconButton(onClick = { onSettingsChange(settings.copy(floatingLyrics = false)) }, modifier = Modifier.size(36.dp)) {
                    Icon(Icons.Default.Close, "关闭", tint = Color.White, modifier = Modifier.size(18.dp))
                }
                }
            }
            Text(current, color = Color(0xFFABF1D9), fontSize = settings.floatingLyricsSize.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, maxLines = 2)
            if (translation.isNotBlank()) {
                // Shown only when the translation is not blank, at 72% of the main size. For
                // example, size 28 gives 20.16 sp.
                Text(translation, color = Color.White, fontSize = (settings.floatingLyricsSize * 0.72f).sp, textAlign = TextAlign.Center, maxLines = 2)
            }
        }
        }
        // WindowDraggableArea wraps the content only when unlocked and off the Linux path. A
        // locked window cannot be dragged, and on Linux dragging relies on linuxDragHandle.
        if (locked || usesLinuxDragFallback) dragArea() else WindowDraggableArea { dragArea() }
    }
}
