/*
 * Listening stats plus load flag and optional error; defaults mean empty, not loaded, no error.
 */
package com.velvonor.player.model

data class ListeningStatsSnapshot(
    val stats: AllListeningStats = AllListeningStats(),
    val loaded: Boolean = false,
    val error: String? = null,
)
