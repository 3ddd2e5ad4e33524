/*
 * Holds one track's byte size and status flags; duplicates default to an empty list.
 */
package com.velvonor.player.model

data class ManagedAudioEntry(
    val track: Track,
    val bytes: Long,
    val saved: Boolean,
    val playing: Boolean,
    val duplicates: List<String> = emptyList()
)
