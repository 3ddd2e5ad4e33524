/*
 * Supplies the composition's UiBackDispatcher, or null when none is provided.
 */
@file:JvmName("UiBackDispatcherKt")

package com.velvonor.player.platform

import androidx.compose.runtime.staticCompositionLocalOf

val LocalUiBackDispatcher = staticCompositionLocalOf<UiBackDispatcher?> { null }
