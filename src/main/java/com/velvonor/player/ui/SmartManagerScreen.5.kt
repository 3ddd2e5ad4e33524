package com.velvonor.player.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CleaningServices
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velvonor.player.model.CleanTagDraft
import com.velvonor.player.model.DuplicateGroup
import com.velvonor.player.model.SmartLibraryAuditEngine
import com.velvonor.player.model.SmartLibraryAuditReport
import com.velvonor.player.model.Track

// Helpers of the smart manager screen: the audit run that drives the busy flag and report,
// the select-all and clear helpers for tag cleaning, the tag and duplicate list builders,
// and the labels of their action buttons.
private fun setIsAuditing(isAuditing: MutableState<Boolean>, value: Boolean) {
    isAuditing.value = value
}

private fun runAudit(
    tracks: List<Track>,
    isAuditing: MutableState<Boolean>,
    report: MutableState<SmartLibraryAuditReport>
) {
    // The audit runs synchronously between the two flag writes, so both writes land before this
    // returns. A frame drawn after the call sees only false. If audit throws, the flag stays true
    // and the report is not replaced.
    setIsAuditing(isAuditing, true)
    setAuditReport(report, SmartLibraryAuditEngine.audit(tracks))
    setIsAuditing(isAuditing, false)
}

private fun selectAllTags(
    items: List<CleanTagDraft>,
    selectionMap: MutableState<Map<String, Boolean>>
) {
    // This replaces the whole map, so ids not in items are dropped. Duplicate trackIds collapse to
    // one entry.
    selectionMap.setTagSelection(items.associate { it.trackId to true })
}

private fun clearAllTags(
    items: List<CleanTagDraft>,
    selectionMap: MutableState<Map<String, Boolean>>
) {
    // Entries are written as explicit false rather than left out. The filter below treats a
    // missing id and a false one the same way.
    selectionMap.setTagSelection(items.associate { it.trackId to false })
}

private fun LazyListScope.addTagItems(
    items: List<CleanTagDraft>,
    selectionMap: MutableState<Map<String, Boolean>>
) {
    // Lazy list keys must be unique, so each trackId may appear only once in items.
    items(items, key = { it.trackId }) { draft ->
        TagCleaningRow(draft, selectionMap)
    }
}

private fun applySelectedTags(
    drafts: List<CleanTagDraft>,
    onApply: (List<CleanTagDraft>) -> Unit,
    selectionMap: MutableState<Map<String, Boolean>>
) {
    // The result keeps the order of drafts. onApply receives an empty list when nothing is
    // selected.
    val selected = drafts.filter { selectionMap.getTagSelection()[it.trackId] == true }
    onApply(selected)
}

@Composable
private fun RowScope.ApplyTagLabel(selectedCount: Int) {
    Icon(Icons.Default.CleaningServices, null, Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))

    Text("应用规范化修正 ($selectedCount 首)")
}

internal fun MutableState<Map<String, Boolean>>.getTagSelection(): Map<String, Boolean> {
    return this.value
}

internal fun MutableState<Map<String, Boolean>>.setTagSelection(value: Map<String, Boolean>) {
    this.value = value
}

private fun LazyListScope.addDuplicateGroupItems(
    groups: List<DuplicateGroup>,
    selectedTrackIds: MutableState<Set<String>>
) {
    // Group keys must be unique within groups for the same reason.
    items(groups, key = { it.key }) { group ->
        DuplicateGroupRow(group, selectedTrackIds)
    }
}

@Composable
private fun RowScope.CleanDuplicatesLabel(
    toCleanTracks: List<Track>
) {
    Icon(Icons.Default.DeleteSweep, null, Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text("确认删除所选音频 (${toCleanTracks.size} 首)")
}

internal fun MutableState<Set<String>>.getSelectedTrackIds(): Set<String> {
    return this.value
}

internal fun MutableState<Set<String>>.setSelectedTrackIds(value: Set<String>) {
    this.value = value
}
