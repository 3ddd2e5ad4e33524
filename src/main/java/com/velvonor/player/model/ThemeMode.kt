/*
 * Lists three theme choices: dark, light, or following the system setting.
 */
package com.velvonor.player.model

enum class ThemeMode {
    Dark,
    Light,
    System,
}
