/*
 * Snapshot of import progress: stage text, item counts, an optional fraction defaulting to null,
 * and detail.
 */
package com.velvonor.player.model

data class ImportProgress(
    val stage: String = "准备中",
    val fileName: String = "",
    val completed: Int = 0,
    val total: Int = 0,
    val fraction: Float? = null,
    val detail: String = ""
)
