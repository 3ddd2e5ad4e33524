/*
 * Declares the platform hooks that appearance code relies on: foreground state, a clock, stored
 * appearance and weather snapshots, location lookup, city search, weather fetching, and window and
 * system-bar updates.
 */
package com.velvonor.player.platform

import com.velvonor.player.model.AppearancePreferences
import com.velvonor.player.model.WeatherLocation
import com.velvonor.player.model.WeatherPalette
import com.velvonor.player.model.WeatherSnapshot
import kotlinx.coroutines.flow.StateFlow

interface AppearanceServices {
    val foreground: StateFlow<Boolean>

    fun currentTimeMillis(): Long

    suspend fun loadAppearance(): AppearancePreferences

    suspend fun saveAppearance(preferences: AppearancePreferences)

    suspend fun loadWeatherSnapshot(): WeatherSnapshot?

    suspend fun saveWeatherSnapshot(snapshot: WeatherSnapshot)

    suspend fun weatherLocation(requestPermission: Boolean = false): WeatherLocation?

    suspend fun searchWeatherCities(query: String): List<WeatherLocation>

    /**
     * Receives the previous palette along with the location, and may return null instead of a
     * snapshot.
     */
    suspend fun fetchWeather(
        location: WeatherLocation,
        previous: WeatherPalette,
    ): WeatherSnapshot?

    fun updateWindowBackground(argb: Int) = Unit

    /**
     * Defaults to doing nothing, so implementations need not override it; reduce motion likewise
     * defaults to false.
     */
    fun updateSystemBars(isDark: Boolean) = Unit

    val systemReduceMotion: Boolean get() = false
}
