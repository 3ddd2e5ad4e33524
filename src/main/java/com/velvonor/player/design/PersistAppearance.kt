/*
 * Suspends while the platform services save the given appearance preferences.
 */
package com.velvonor.player.design

import com.velvonor.player.model.AppearancePreferences
import com.velvonor.player.platform.PlatformServices

suspend fun persistAppearance(
    services: PlatformServices,
    value: AppearancePreferences,
) {
    services.saveAppearance(value)
}
