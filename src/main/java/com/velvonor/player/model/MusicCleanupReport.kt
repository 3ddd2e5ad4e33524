/*
 * Tallies a cleanup's deleted files, freed bytes and messages, defaulting to zero or empty.
 */
package com.velvonor.player.model

data class MusicCleanupReport(
    val deletedFiles: Int = 0,
    val freedBytes: Long = 0L,
    val messages: List<String> = emptyList(),
)
