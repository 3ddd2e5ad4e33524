/*
 * Flushes listening stats, returning any thrown exception as a failed Result instead of
 * propagating it.
 */
package com.velvonor.player.platform

internal suspend fun flushListeningStats(services: DesktopPlatformServices): Result<Unit> =
    runCatching { services.listeningStatsRepository.flush() }
