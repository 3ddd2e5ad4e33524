/*
 * Builds a shuffle-and-repeat snapshot and queues it under one fixed key, so older snapshots that
 * are still unwritten get replaced.
 */
package com.velvonor.player.data

import com.velvonor.player.model.PlaybackModePreference
import com.velvonor.player.model.RepeatMode

/** Schedules the most recent playback-mode snapshot through the ordered persistence queue. */
class PlaybackModeWriter(
    private val queue: PersistenceQueue,
    private val persist: suspend (PlaybackModePreference) -> Unit,
) {
    fun save(shuffle: Boolean, repeat: RepeatMode) {
        val snapshot = PlaybackModePreference(shuffle, repeat)
        // A still-queued write for this key takes this action; any plain submit in between forces
        // a new entry.
        queue.submitLatest(KEY) { persist(snapshot) }
    }

    private companion object {
        const val KEY = "playback.mode"
    }
}
