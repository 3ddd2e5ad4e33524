/*
 * Immutable record of an audio item's source, album, cover and format details, where every field
 * has a default.
 */
package com.velvonor.player.model

/**
 * Version and coverKind default to non-empty text, while the other strings default to empty and
 * the numbers to zero.
 */
data class MediaOrigin(
    val source: String = "",
    val sourceId: String = "",
    val itemId: String = "",
    val album: String = "",
    val albumId: String = "",
    val version: String = "版本未确认",
    val evidence: String = "",
    val coverKind: String = "待匹配",
    val coverSource: String = "",
    val format: String = "",
    val preserved: Boolean = false,
    val importedAt: Long = 0,
    val bitrate: Long = 0,
    val sampleRate: Int = 0,
    val channels: Int = 0
)
