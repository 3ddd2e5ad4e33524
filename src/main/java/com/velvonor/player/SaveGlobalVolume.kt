/*
 * Hands the volume value to the platform unchanged, with no range check.
 */
package com.velvonor.player

import com.velvonor.player.platform.PlatformServices

internal suspend fun saveGlobalVolume(services: PlatformServices, value: Float) {
        services.saveGlobalVolume(value)
    }
