/*
 * Starts the Compose desktop application and shows App as its only content.
 */
package com.velvonor.player

import androidx.compose.ui.window.application

fun main() = application {
    App()
}
