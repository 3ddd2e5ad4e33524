/*
 * Composition local that tells composables whether back handling is active, and reads true where
 * no provider sets it.
 */
@file:JvmName("KeyboardBackNavigationKt")

package com.velvonor.player.platform

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

val LocalBackHandlerActive: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { true }
