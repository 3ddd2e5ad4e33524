/*
 * Spacing scale in dp, stepping by 4dp from Xs to Xl, then 28dp.
 */
package com.velvonor.player.design

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object ResonanceSpacing {
    val Xs: Dp = 4.dp
    val Sm: Dp = 8.dp
    val Md: Dp = 12.dp
    val Lg: Dp = 16.dp
    val Xl: Dp = 20.dp
    val Xxl: Dp = 28.dp
}
