/*
 * Tests the given configuration through platform services and returns that call's result
 * unchanged.
 */
package com.velvonor.player

import com.velvonor.player.model.DeepSeekConfig
import com.velvonor.player.model.DeepSeekTestResult
import com.velvonor.player.platform.PlatformServices

internal suspend fun testDeepSeekConfig(
    services: PlatformServices,
    cfg: DeepSeekConfig
): DeepSeekTestResult = services.testDeepSeek(cfg)
