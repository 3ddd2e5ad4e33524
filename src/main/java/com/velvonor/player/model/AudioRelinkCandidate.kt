/*
 * Describes one file found by a scan, with its source URI, file name and relative path.
 */
package com.velvonor.player.model

data class AudioRelinkCandidate(
    val sourceUri: String,
    val fileName: String,
    val relativePath: String
)
