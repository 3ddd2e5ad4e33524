/*
 * Deletes tracks one at a time on the IO dispatcher through deleteLocalTrack, then merges the
 * per-track reports into one summary report.
 */
package com.velvonor.player.platform

import com.velvonor.player.model.DeleteTrackReport
import com.velvonor.player.model.Track

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun DesktopPlatformServices.batchDeleteTracks(tracks: List<Track>): DeleteTrackReport =
    withContext(Dispatchers.IO) {
        // Entries with a repeated id are dropped first, so each track is deleted only once.
        val distinct = tracks.distinctBy { it.id }
        val reports = distinct.map { deleteLocalTrack(it) }
        val removed = reports.flatMap { it.removedTrackIds }.distinct()
        val failed = reports.filterNot { it.success }
        DeleteTrackReport(
            success = failed.isEmpty(),
            fileDeleted = reports.any { it.fileDeleted },
            message = "已移除 ${removed.size} 首" +
                (if (failed.isEmpty()) "" else "；${failed.size} 首未完成：${failed.take(5).joinToString("；") { it.message }}"),
            removedTrackIds = removed,
        )
    }
