/*
 * Builds the desktop application's root composition. It creates the platform services once, ties
 * their closing to an application lifetime, and shows the main window plus a tray icon where the
 * system supports one. A shared visibility state lets the tray reopen the window and lets a close
 * request hide it. The services' foreground flag follows window activation, minimizing and
 * restoring. Exiting hides the window first, waits for the lifetime's close to finish in a
 * coroutine, and only then ends the application.
 */
package com.velvonor.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberTrayState
import com.velvonor.player.application.ApplicationLifetime
import com.velvonor.player.platform.DesktopMusicDropHost
import com.velvonor.player.platform.DesktopPlatformServices
import java.awt.Dimension
import java.awt.SystemTray
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import kotlinx.coroutines.launch

public object ResonanceApplication {

internal val `lambda$1913637016`: @Composable ApplicationScope.() -> Unit = {
        val services = remember {
            DesktopPlatformServices()
        }
        val lifetime = remember(services) {
            // Keyed on services, so a new services instance would get its own lifetime, whose
            // close action closes those services.
            ApplicationLifetime { services.close() }
        }
        val scope = rememberCoroutineScope()

        val appIcon = painterResource("resonance-icon.png")
        val windowVisible = remember {
            mutableStateOf(true)
        }

        // Hides the window, waits for the application lifetime to shut down, then exits.
        fun requestExit() {
            windowVisible.value = false
            // The coroutine runs in the composition's scope because join suspends, so
            // exitApplication runs only after the lifetime's close has completed.
            scope.launch {
                lifetime.close().join()
                exitApplication()
            }
        }

        if (SystemTray.isSupported()) {
            val tray = rememberTrayState()
            Tray(
                icon = appIcon,
                state = tray,
                tooltip = "Resonance · 后台播放与推荐",
                onAction = {
                    if (!lifetime.isClosing) windowVisible.value = true
                },
                menu = {
                    Item("打开 Resonance") {
                        // As with the tray click, reopening is refused once the lifetime is
                        // closing, so a window hidden by requestExit stays hidden during shutdown.
                        if (!lifetime.isClosing) windowVisible.value = true
                    }
                    Item("退出") { requestExit() }
                }
            )
        }

        App(
            platformServices = services,
            windowHost = { content ->
                Window(
                onCloseRequest = {
                    // With a tray icon available, closing the window only sends the app to the background.
                    if (SystemTray.isSupported()) {
                        windowVisible.value = false
                        // Hiding the window is not minimizing it, so the foreground flag is
                        // cleared here just as windowIconified clears it.
                        services.foreground.value = false
                    } else {
                        requestExit()
                    }
                },
                    visible = windowVisible.value,
                    title = "Resonance",
                    icon = appIcon
                ) {
                    this.window.minimumSize = Dimension(920, 640)
                    // Keyed on the window and the services, so a change to either disposes the old
                    // listener and owner before registering new ones.
                    DisposableEffect(window, services) {
                        // File dialogs opened through the services get this window as their owner.
                        services.fileDialogOwner = window
                        val listener = object : WindowAdapter() {
                            override fun windowActivated(e: WindowEvent?) {
                                services.foreground.value = true
                            }

                            override fun windowDeiconified(e: WindowEvent?) {
                                services.foreground.value = true
                            }

                            override fun windowIconified(e: WindowEvent?) {
                                services.foreground.value = false
                            }
                        }
                        window.addWindowListener(listener)
                        onDispose {
                            window.removeWindowListener(listener)
                            // The owner is cleared only if it still points at this window, so an
                            // owner set later for another window is kept.
                            if (services.fileDialogOwner === window) services.fileDialogOwner = null
                        }
                    }
                    // The window content is wrapped in the drop host, which also receives the
                    // services.
                    DesktopMusicDropHost(services, content)
                }
            },
            applicationLifetime = lifetime
        )
    }
}
