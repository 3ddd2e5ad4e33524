/*
 * Declares the suspending persistence contract for theme mode, tutorial progress, DeepSeek
 * settings and the custom lyrics folder, plus a connection test for a DeepSeek config.
 */
package com.velvonor.player.platform

import com.velvonor.player.model.DeepSeekConfig
import com.velvonor.player.model.DeepSeekTestResult
import com.velvonor.player.model.ThemeMode
import com.velvonor.player.tutorial.TutorialProgress

interface PreferenceServices {
    suspend fun loadThemeMode(): ThemeMode
    suspend fun saveThemeMode(mode: ThemeMode)
    /**
     * Tutorial progress has no-op defaults, so implementations that skip it load a fresh
     * TutorialProgress and drop saves.
     */
    suspend fun loadTutorialProgress(): TutorialProgress = TutorialProgress()
    suspend fun saveTutorialProgress(progress: TutorialProgress) = Unit
    suspend fun loadDeepSeekConfig(): DeepSeekConfig
    suspend fun saveDeepSeekConfig(config: DeepSeekConfig)
    suspend fun testDeepSeek(config: DeepSeekConfig): DeepSeekTestResult
    suspend fun loadCustomLyricsFolder(): String?
    suspend fun saveCustomLyricsFolder(folder: String?)
}
