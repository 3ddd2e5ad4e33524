/*
 * Immutable record of one music task, with its outcome, import progress and retry flag; every
 * field except id and title has a default.
 */
package com.velvonor.player.model

data class MusicTaskEntry(
    val id: String,
    val title: String,
    val kind: String = "",
    val trackId: String = "",
    val outcome: MusicTaskOutcome = MusicTaskOutcome.Running,
    val progress: ImportProgress = ImportProgress(),
    val message: String = "",
    val createdAt: Long = 0L,
    val retryable: Boolean = false,
    val parentId: String = ""
)
