/*
 * Result of one audit; auditTimestamp defaults to wall-clock milliseconds at construction.
 */
package com.velvonor.player.model

data class SmartLibraryAuditReport(
    val totalScanned: Int,
    val tagIssueCount: Int,
    val duplicateGroupCount: Int,
    val tagDrafts: List<CleanTagDraft>,
    val duplicateGroups: List<DuplicateGroup>,
    val auditTimestamp: Long = System.currentTimeMillis()
)
