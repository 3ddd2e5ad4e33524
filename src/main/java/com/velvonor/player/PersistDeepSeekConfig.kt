/*
 * Suspends while platform services save the configuration, returning that call's result.
 */
package com.velvonor.player

import com.velvonor.player.model.DeepSeekConfig
import com.velvonor.player.platform.PlatformServices

internal suspend fun persistDeepSeekConfig(
    services: PlatformServices,
    config: DeepSeekConfig
) = services.saveDeepSeekConfig(config)
