package com.velvonor.player.ui

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Defaults to null, so consumers must handle an absent controller.
 */
val LocalMusicFeatures = staticCompositionLocalOf<MusicFeatureController?> { null }
