/*
 * Shows the result of a library audit over the given tracks and lets the user choose which tag
 * fixes to apply and which duplicate audio to delete. SmartManagerScreen holds three pieces of
 * state: the tab index, the report and a busy flag. It passes the report and busy flag to
 * runAudit, which builds the report on a background dispatcher and writes both back. Apply and
 * delete actions call the caller's callback first and then start a new audit. Tag choices are kept
 * as a map from originalTrackId to a flag, and duplicate choices as a set of track ids; each is
 * rebuilt from scratch when its list changes. A file-level job lets each new audit cancel the
 * previous one.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CleaningServices
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.model.CleanTagDraft
import com.velvonor.player.model.DuplicateGroup
import com.velvonor.player.model.SmartLibraryAuditEngine
import com.velvonor.player.model.SmartLibraryAuditReport
import com.velvonor.player.model.Track
import com.velvonor.player.platform.ResonanceBackHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * compact only changes the horizontal page padding, from 40.dp to 20.dp.
 */
@Composable
fun SmartManagerScreen(
    tracks: List<Track>,
    onBack: () -> Unit,
    onApplyTagClean: (List<CleanTagDraft>) -> Unit,
    onCleanDuplicates: (List<Track>) -> Unit,
    compact: Boolean = false
) {
    // Always enabled, so the system back action reaches the same onBack as the header arrow.
    ResonanceBackHandler(enabled = true, onBack = onBack)
    // 0 shows the tag list and any other value shows the duplicate list. The index is not reset
    // when a new report arrives.
    val selectedTab = remember { mutableStateOf(0) }
    // Null until the first audit finishes; while it is null the spinner is shown instead of any
    // content.
    val report = remember { mutableStateOf<SmartLibraryAuditReport?>(null) }
    val isAuditing = remember { mutableStateOf(false) }
    val pagePadding = if (compact) 20.dp else 40.dp

    // Run audit
    LaunchedEffect(tracks) {
        // This fires for a non-empty library. An empty track list never starts an audit on its
        // own, so the spinner stays until the refresh button is pressed. A changed library (a tag
        // applied, a duplicate deleted) audits again, so the lists follow what the library holds.
        if (tracks.isNotEmpty()) {
            // runAudit only launches a job and returns, so this effect body ends at once. When
            // tracks change, the effect restarts, but the job already launched lives in its own
            // scope and is cancelled only by the next runAudit.
            runAudit(tracks, isAuditing, report)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Transparent)
    ) {
        // ── Header ─────────────────────────────────────────────────────────────
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = pagePadding, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Same callback as the system back handler above.
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = ResonanceColors.textPrimary)
            }
            Spacer(Modifier.width(8.dp))
            Text("曲库智能管家", color = ResonanceColors.textPrimary,
                fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            // The weighted spacer takes the free width, pushing the refresh button to the row's
            // end.
            Spacer(Modifier.weight(1f))
            // Re-audits the tracks as this composition sees them. An empty list is passed to the
            // audit as is.
            FilledTonalButton(
                onClick = { runAudit(tracks, isAuditing, report) },
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.filledTonalButtonColors(
                    containerColor = ResonanceColors.raised,
                    contentColor = ResonanceColors.primary
                ),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
            ) {
                // Icon-only button with no content description.
                Icon(Icons.Default.Refresh, contentDescription = null)
            }
        }

        // ── Filesystem Audio Relink Entry ──────────────────────────────────────
        AudioRelinkEntry(tracks)

        // ── Main Content ───────────────────────────────────────────────────────
        val r = report.value
        // The spinner covers both the first load and every rerun. On refresh, isAuditing turns
        // true and the old report stays in state but is hidden until the new one is written.
        if (r == null || isAuditing.value) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = ResonanceColors.primary)
            }
        } else {
            // Stats card: scanned tracks, tag issues and duplicate groups
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = pagePadding, vertical = 8.dp),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = ResonanceColors.glassLight)
            ) {
                // Counts come straight from the report.
                AuditSummaryCardContent(r)
            }

            // ── Tabs ───────────────────────────────────────────────────────────
            PrimaryTabRow(
                selectedTabIndex = selectedTab.value,
                containerColor = Color.Transparent,
                contentColor = ResonanceColors.primary,
                divider = { HorizontalDivider() },
                tabs = { AuditTabs(selectedTab, r) }
            )

            // ── Tab Content ────────────────────────────────────────────────────
            when (selectedTab.value) {
                // weight(1f) gives the list all the height left below the header, card and tabs.
                0 -> TagCleaningView(
                    r.tagDrafts,
                    // Re-run audit after applying
                    { drafts -> applyTagCleanAndRerun(onApplyTagClean, tracks, isAuditing, report, drafts) },
                    Modifier.weight(1f).padding(horizontal = pagePadding)
                )
                else -> DuplicateCleaningView(
                    r.duplicateGroups,
                    // The callback runs before the re-audit is launched. The new report is built from
                    // tracks as this composition sees them, so it may not yet reflect the deletion;
                    // the audit on the changed library follows.
                    { toDelete -> cleanDuplicatesAndRerun(onCleanDuplicates, tracks, isAuditing, report, toDelete) },
                    Modifier.weight(1f).padding(horizontal = pagePadding)
                )
            }
        }
    }
}

// The audit summary card content, the tab row and the callback helpers the screen uses; they
// rely on SummaryStat and runAudit below.

@Composable
private fun ColumnScope.AuditSummaryCardContent(currentReport: SmartLibraryAuditReport) {
    // Three stats spread evenly across the card. A count is highlighted only when it is above
    // zero, so tagIssueCount 3 draws in primary and 0 in textPrimary.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalArrangement = Arrangement.SpaceAround,
        verticalAlignment = Alignment.Top
    ) {
        SummaryStat(label = "已体检曲目", value = currentReport.totalScanned.toString())
        SummaryStat(label = "待清洗标签", value = currentReport.tagIssueCount.toString(), isHighlight = currentReport.tagIssueCount > 0)
        SummaryStat(label = "疑似重复", value = currentReport.duplicateGroupCount.toString(), isHighlight = currentReport.duplicateGroupCount > 0)
    }
}

/**
 * Both tab labels embed the report's counts. Clicking a tab writes the shared selectedTab, which
 * the screen's when block reads to pick the view.
 */
@Composable
private fun AuditTabs(selectedTab: MutableState<Int>, currentReport: SmartLibraryAuditReport) {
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
    onApplyTagClean: (List<CleanTagDraft>) -> Unit,
    tracks: List<Track>,
    isAuditing: MutableState<Boolean>,
    report: MutableState<SmartLibraryAuditReport?>,
    draftsToApply: List<CleanTagDraft>
) {
    // The caller's callback runs before the audit starts, and the audit uses the tracks list
    // captured when the lambda was built.
    onApplyTagClean(draftsToApply)
    runAudit(tracks, isAuditing, report)
}

/**
 * Same order as the tag path: delete callback first, then a fresh audit on the captured tracks.
 */
private fun cleanDuplicatesAndRerun(
    onCleanDuplicates: (List<Track>) -> Unit,
    tracks: List<Track>,
    isAuditing: MutableState<Boolean>,
    report: MutableState<SmartLibraryAuditReport?>,
    tracksToClean: List<Track>
) {
    onCleanDuplicates(tracksToClean)
    runAudit(tracks, isAuditing, report)
}

// Draws a labelled summary statistic, with a large value above a smaller caption.
@Composable
private fun SummaryStat(label: String, value: String, isHighlight: Boolean = false) {
    // The value is drawn above the label, centred, and coloured by isHighlight.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = if (isHighlight) ResonanceColors.primary else ResonanceColors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(4.dp))
        Text(label, color = ResonanceColors.dim, fontSize = 12.sp)
    }
}

// Tag-cleaning view: an empty-state message, or the list of tags with select and apply actions.
@Composable
private fun TagCleaningView(
    drafts: List<CleanTagDraft>,
    onApply: (List<CleanTagDraft>) -> Unit,
    modifier: Modifier = Modifier
) {
    // With no drafts, only the success message is drawn and the function returns early, so no
    // selection state is remembered for that case.
    if (drafts.isEmpty()) {
        Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Default.CheckCircle, null, modifier = Modifier.size(48.dp), tint = ResonanceColors.positive)
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = "所有歌曲标签均规范整洁，无需清洗！",
                    color = ResonanceColors.muted,
                    fontSize = 14.sp
                )
            }
        }
        return
    }

    // 管理每个 trackId 对应的选中状态
    val selectionMap = remember(drafts) {
        // Each row starts from its draft's isApproved. Keying on drafts discards the user's ticks
        // whenever a new list arrives. If two drafts share an originalTrackId, associate keeps the
        // last one's flag.
        mutableStateOf(drafts.associate { it.originalTrackId to it.isApproved })
    }

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 控制区
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("勾选以应用规范化修正", color = ResonanceColors.dim, fontSize = 12.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Both buttons replace the whole map rather than editing entries.
                TextButton(onClick = { selectAllTags(drafts, selectionMap) }) { SelectAllLabel() }
                TextButton(onClick = { clearAllTags(drafts, selectionMap) }) { ClearAllLabel() }
            }
        }

        // 主列表
        LazyColumn(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Every row reads and writes this same selectionMap.
            addTagItems(drafts, selectionMap)
        }

        // 应用按钮
        val selectedCount = selectionMap.value.count { it.value }
        // selectedCount counts the true entries; for {a=true, b=false, c=true} it is 2. The button
        // is disabled at 0.
        Button(
            onClick = { applySelectedTags(drafts, onApply, selectionMap) },
            modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
            enabled = selectedCount > 0,
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = ResonanceColors.primary,
                contentColor = ResonanceColors.canvas
            )
        ) {
            // Shows the same count that gates the button.
            ApplyTagLabel(selectedCount)
        }
    }
}

@Composable
private fun SelectAllLabel() {
    Text("全选")
}

@Composable
private fun ClearAllLabel() {
    Text("清空")
}

/**
 * Lists suspected duplicate groups and deletes the tracks the user ticks. The selection is a set
 * of track ids shared by every group row.
 */
@Composable
private fun DuplicateCleaningView(
    groups: List<DuplicateGroup>,
    onClean: (List<Track>) -> Unit,
    modifier: Modifier = Modifier,
) {
    // No groups means only the empty-state message is shown.
    if (groups.isEmpty()) {
        Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(
                    Icons.Default.CheckCircle,
                    null,
                    Modifier.size(48.dp),
                    tint = ResonanceColors.positive,
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    "未发现歌名、歌手和时长相同的疑似重复项",
                    color = ResonanceColors.muted,
                    fontSize = 14.sp,
                )
            }
        }
    } else {
        // Starts from the tracks each group already suggests cleaning; reset when the groups change.
        val selectedTrackIds = remember(groups) {
            // toSet collapses an id that several groups suggest into one entry.
            mutableStateOf(groups.flatMap { group -> group.tracksToClean }.toSet())
        }
        Column(modifier.fillMaxSize()) {
            Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                Text(
                    "相同信息不代表相同录音，请核对版本后手动选择；容器格式不代表实际音质",
                    color = ResonanceColors.dim,
                    fontSize = 12.sp,
                )
                // Clearing empties the set, which leaves toCleanTracks empty and disables the
                // delete button.
                TextButton(
                    onClick = { selectedTrackIds.setSelectedTrackIds(emptySet()) },
                    modifier = Modifier.align(Alignment.End),
                ) { Text("清空") }
            }
            LazyColumn(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Rows toggle ids in the shared selectedTrackIds.
                addDuplicateGroupItems(groups, selectedTrackIds)
            }
            // Maps each id to its track across all groups. associateBy keeps the last track seen
            // for a repeated id.
            val allTracksById = remember(groups) { groups.flatMap { group -> group.tracks }.associateBy { track -> track.id } }
            // Ids with no track in these groups are dropped by mapNotNull. Order follows the set's
            // iteration order.
            val toCleanTracks = selectedTrackIds.getSelectedTrackIds().mapNotNull { allTracksById[it] }
            // The resolved Track objects, not ids, go to onClean, and only when at least one was
            // found.
            Button(
                { onClean(toCleanTracks) },
                Modifier.fillMaxWidth().padding(vertical = 12.dp),
                enabled = toCleanTracks.isNotEmpty(),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = ResonanceColors.notice,
                    contentColor = ResonanceColors.canvas,
                ),
            ) {
                CleanDuplicatesLabel(toCleanTracks)
            }
        }
    }
}


// Helpers of the smart manager screen: the audit run that drives the busy flag and report,
// the select-all and clear helpers for tag cleaning, the tag and duplicate list builders,
// and the labels of their action buttons.
private fun setIsAuditing(isAuditing: MutableState<Boolean>, value: Boolean) {
    // Writes the busy flag that the screen reads to choose between the spinner and the content.
    isAuditing.value = value
}

// The audit started last. A new run cancels it, so an older audit never replaces a newer report.
private var latestAudit: Job? = null

/**
 * The latestAudit field is shared by every call in this file, so any call here cancels whichever
 * audit is still running.
 */
private fun runAudit(
    tracks: List<Track>,
    isAuditing: MutableState<Boolean>,
    report: MutableState<SmartLibraryAuditReport?>
) {
    // The audit runs on Dispatchers.Default, off the main thread. isAuditing stays true from
    // start to finish, so the screen shows the spinner for the whole run. If audit throws, the
    // flag stays true and the report is not replaced.
    val previous = latestAudit
    // This scope is not tied to the composition, so leaving the screen does not cancel the job.
    latestAudit = CoroutineScope(Dispatchers.Default).launch {
        // The earlier audit is waited for, so nothing it writes can follow this run's writes.
        previous?.cancelAndJoin()
        // The flag is set only after the previous job has been joined. A cancelled earlier run
        // never reached its false write, so the flag is simply set true again here.
        setIsAuditing(isAuditing, true)
        // The new report replaces the old one in a single assignment. Tabs and counts switch
        // to the new results only after the whole audit returns, and only if no newer run began.
        val audited = SmartLibraryAuditEngine.audit(tracks)
        // If a newer run cancelled this one while audit was running, ensureActive throws
        // CancellationException here. Neither the report nor the flag is written, and the newer
        // run writes both.
        ensureActive()
        // The report is written before the flag clears, so when the spinner goes away the new
        // report is already in place.
        setAuditReport(report, audited)
        setIsAuditing(isAuditing, false)
    }
}

/**
 * The report is replaced whole; nothing is merged with the previous one.
 */
private fun setAuditReport(report: MutableState<SmartLibraryAuditReport?>, value: SmartLibraryAuditReport) {
    report.value = value
}

private fun selectAllTags(
    items: List<CleanTagDraft>,
    selectionMap: MutableState<Map<String, Boolean>>
) {
    // Marks every draft true. The map is replaced, so any key not in items is dropped.
    selectionMap.setTagSelection(items.associate { it.originalTrackId to true })
}

private fun clearAllTags(
    items: List<CleanTagDraft>,
    selectionMap: MutableState<Map<String, Boolean>>
) {
    // Keeps every draft's key but sets it false, so selectedCount becomes 0.
    selectionMap.setTagSelection(items.associate { it.originalTrackId to false })
}

private fun LazyListScope.addTagItems(
    items: List<CleanTagDraft>,
    selectionMap: MutableState<Map<String, Boolean>>
) {
    // Keyed by originalTrackId, so each row keeps its identity when the list reorders.
    items(items, key = { it.originalTrackId }) { draft ->
        TagCleaningRow(draft, selectionMap)
    }
}

private fun applySelectedTags(
    drafts: List<CleanTagDraft>,
    onApply: (List<CleanTagDraft>) -> Unit,
    selectionMap: MutableState<Map<String, Boolean>>
) {
    // Keeps drafts in their list order. A key that is missing reads as null, so it fails the true
    // test and that draft is left out.
    val selected = drafts.filter { selectionMap.getTagSelection()[it.originalTrackId] == true }
    onApply(selected)
}

@Composable
private fun RowScope.ApplyTagLabel(selectedCount: Int) {
    Icon(Icons.Default.CleaningServices, null, Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))

    Text("应用规范化修正 ($selectedCount 首)")
}

/**
 * Reads the current selection map through the State, so a composable caller is tracked for
 * recomposition.
 */
internal fun MutableState<Map<String, Boolean>>.getTagSelection(): Map<String, Boolean> {
    return this.value
}

/**
 * Replaces the whole selection map, which recomposes every reader.
 */
internal fun MutableState<Map<String, Boolean>>.setTagSelection(value: Map<String, Boolean>) {
    this.value = value
}

private fun LazyListScope.addDuplicateGroupItems(
    groups: List<DuplicateGroup>,
    selectedTrackIds: MutableState<Set<String>>
) {
    // Groups are keyed by normalizedKey, so a row's position state follows its group.
    items(groups, key = { it.normalizedKey }) { group ->
        DuplicateGroupRow(group, selectedTrackIds)
    }
}

@Composable
private fun RowScope.CleanDuplicatesLabel(
    toCleanTracks: List<Track>
) {
    Icon(Icons.Default.DeleteSweep, null, Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    // The count is the number of tracks resolved from the selected ids, not the size of the id
    // set.
    Text("确认删除所选音频 (${toCleanTracks.size} 首)")
}

/**
 * Reads the current id set through the State, so composable readers recompose when it changes.
 */
internal fun MutableState<Set<String>>.getSelectedTrackIds(): Set<String> {
    return this.value
}

/**
 * Replaces the whole id set; callers build a new set rather than changing the old one.
 */
internal fun MutableState<Set<String>>.setSelectedTrackIds(value: Set<String>) {
    this.value = value
}
