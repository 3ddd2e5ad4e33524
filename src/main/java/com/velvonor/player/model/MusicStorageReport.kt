/*
 * Storage snapshot: managed audio entries and byte totals, all defaulting to empty or zero.
 */
package com.velvonor.player.model

data class MusicStorageReport(
    val entries: List<ManagedAudioEntry> = emptyList(),
    val managedBytes: Long = 0L,
    val temporaryBytes: Long = 0L,
    val savedBytes: Long = 0L,
    val freeBytes: Long = 0L
)
