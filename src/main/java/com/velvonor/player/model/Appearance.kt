/*
 * Plain values for the app's look: the theme mode, and a saved weather reading whose palette sets
 * the backdrop's colour mood.
 */
package com.velvonor.player.model

/**
 * The default follows the system's light or dark setting.
 */
data class AppearancePreferences(
    val themeMode: ThemeMode = ThemeMode.System,
)

data class WeatherLocation(
    val name: String,
    val latitude: Double,
    val longitude: Double,
)

/** The colour mood a weather condition gives the backdrop. */
enum class WeatherPalette {
    Clear,
    Cloudy,
    Rain,
    Snow,
    Night,
}

data class WeatherSnapshot(
    val location: WeatherLocation,
    val palette: WeatherPalette,
    val temperature: Double,
    val updatedAt: Long,
)
