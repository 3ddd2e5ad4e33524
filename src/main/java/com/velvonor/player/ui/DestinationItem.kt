/*
 * Pairs a library destination with the text label and vector icon that represent it.
 */
package com.velvonor.player.ui

import androidx.compose.ui.graphics.vector.ImageVector
import com.velvonor.player.model.LibraryDestination

data class DestinationItem(
    val destination: LibraryDestination,
    val label: String,
    val icon: ImageVector,
)
