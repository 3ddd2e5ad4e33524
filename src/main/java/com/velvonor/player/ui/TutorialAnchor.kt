/*
 * Pairs an owner object with a rectangle of bounds for tutorial anchoring.
 */
package com.velvonor.player.ui

import androidx.compose.ui.geometry.Rect

data class TutorialAnchor(
    val owner: Any,
    val bounds: Rect
)
