package com.velvonor.player.design

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.toArgb
import com.velvonor.player.data.PersistenceQueue
import com.velvonor.player.model.AppearancePreferences
import com.velvonor.player.platform.PlatformServices

/**
 * The appearance settings the theme is drawn from. Changes show at once and are saved through
 * [writer] (the latest value wins); the owner closes the writer with [WriterDisposer] or
 * [closeWriter].
 */
class AppearanceController(
    private val services: PlatformServices,
    private val writer: PersistenceQueue,
) {
    /**
     * Compose state, so composables reading it redraw when it changes.
     */
    var preferences by mutableStateOf(AppearancePreferences())
        private set

    suspend fun restore() {
        // Restoring replaces the value without writing it back.
        preferences = services.loadAppearance()
    }

    fun update(value: AppearancePreferences) {
        preferences = value
        // The screen changes before the save; saves share the "appearance" key, so a newer one
        // replaces a pending older one.
        writer.submitLatest("appearance") { persistAppearance(services, value) }
    }

    /** Keeps the window's bars and background in step with the palette on screen. */
    fun applyPalette(palette: ResonancePalette) {
        applySystemBars(services, palette.isDark, palette.canvas.toArgb())
    }

    suspend fun chooseLyricsFolder(): String? = com.velvonor.player.platform.chooseLyricsFolder()
}
