/*
 * On desktop the dialog system-bar hook does nothing and ignores isDark.
 */
package com.velvonor.player.platform

import androidx.compose.runtime.Composable

@Composable
fun ResonanceDialogSystemBars(isDark: Boolean) = Unit
