package com.velvonor.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velvonor.player.model.SmartLibraryAuditReport
import com.velvonor.player.model.Track

// Part of the SmartManagerScreen file: the audit summary card content, the
// tab row and the callback helpers the screen uses. The other parts
// declare SmartManagerScreen itself, SummaryStat and runAudit.
//
// Used here, declared in other parts:
//   SummaryStat(label, value, isHighlight)
//   runAudit(tracks, isAuditing, report)

@Composable
private fun ColumnScope.AuditSummaryCardContent(currentReport: SmartLibraryAuditReport) {
    // Top alignment keeps the three stats level if one renders taller.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalArrangement = Arrangement.SpaceAround,
        verticalAlignment = Alignment.Top
    ) {
        SummaryStat(label = "已体检曲目", value = currentReport.totalScanned.toString())
        // A stat is highlighted only when its count is above zero; zero issues render as plain
        // text.
        SummaryStat(label = "待清洗标签", value = currentReport.tagIssueCount.toString(), isHighlight = currentReport.tagIssueCount > 0)
        SummaryStat(label = "疑似重复", value = currentReport.duplicateGroupCount.toString(), isHighlight = currentReport.duplicateGroupCount > 0)
    }
}

/**
 * Tab titles read their counts from currentReport, so they change whenever a rerun replaces the
 * report.
 */
@Composable
private fun AuditTabs(selectedTab: MutableState<Int>, currentReport: SmartLibraryAuditReport) {
    // Only indices 0 and 1 are written to selectedTab, so the screen's content switch must use the
    // same two numbers.
    Tab(
        selected = selectedTab.value == 0,
        onClick = { selectedTab.value = 0 },
        text = { Text("标签清洗建议 (${currentReport.tagIssueCount})") }
    )
    Tab(
        selected = selectedTab.value == 1,
        onClick = { selectedTab.value = 1 },
        text = { Text("版本与去重 (${currentReport.duplicateGroupCount})") }
    )
}

// Apply the user's choice, then rerun the audit so the report reflects it.
private fun applyTagCleanAndRerun(
    onApplyTagClean: (List<com.velvonor.player.model.MetadataRepairDraft>) -> Unit,
    tracks: List<Track>,
    isAuditing: MutableState<Boolean>,
    report: MutableState<SmartLibraryAuditReport>,
    draftsToApply: List<com.velvonor.player.model.MetadataRepairDraft>
) {
    onApplyTagClean(draftsToApply)
    runAudit(tracks, isAuditing, report)
}

private fun cleanDuplicatesAndRerun(
    onCleanDuplicates: (List<Track>) -> Unit,
    tracks: List<Track>,
    isAuditing: MutableState<Boolean>,
    report: MutableState<SmartLibraryAuditReport>,
    tracksToClean: List<Track>
) {
    // Same order as the tag helper: the callback runs first, then the audit reruns over the tracks
    // list passed in here.
    onCleanDuplicates(tracksToClean)
    runAudit(tracks, isAuditing, report)
}
