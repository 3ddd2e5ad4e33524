/*
 * Running flag, import progress and status text, defaulting to not running.
 */
package com.velvonor.player.model

data class MusicTaskStatus(
    val running: Boolean = false,
    val progress: ImportProgress = ImportProgress(),
    val message: String = ""
)
