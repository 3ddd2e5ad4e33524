package com.velvonor.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.model.CleanTagDraft
import com.velvonor.player.model.SmartLibraryAuditReport
import com.velvonor.player.model.Track
import com.velvonor.player.platform.ResonanceBackHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun SmartManagerScreen(
    tracks: List<Track>,
    onBack: () -> Unit,
    onApplyTagClean: (List<CleanTagDraft>) -> Unit,
    onCleanDuplicates: (List<Track>) -> Unit,
    compact: Boolean = false
) {
    // The system back gesture goes to the same onBack as the arrow button.
    ResonanceBackHandler(onBack = onBack)
    // This holds the tab index: 0 for tag cleaning, 1 for duplicates. It is kept across
    // recompositions, so the chosen tab survives a refresh.
    var selectedTab by remember { mutableStateOf(0) }
    var report by remember { mutableStateOf<SmartLibraryAuditReport?>(null) }
    var isAuditing by remember { mutableStateOf(false) }
    // Compact layouts halve the side padding, 20 dp instead of 40 dp. The header, card and tab
    // content all use this value so their edges line up.
    val pagePadding = if (compact) 20.dp else 40.dp

    // Audits the library in the background and publishes the new report
    fun runAudit() {
        // The audit runs on Dispatchers.Default, off the main thread. isAuditing stays true from
        // start to finish, so the screen shows the spinner for the whole run.
        CoroutineScope(Dispatchers.Default).launch {
            isAuditing = true
            // The new report replaces the old one in a single assignment. Tabs and counts switch
            // to the new results only after the whole audit returns.
            report = SmartLibraryManager.auditLibrary(
                allTracks = tracks,
                parseTrackName = { it.toSmartTrackNameParseResult() },
                duplicateScanEnabled = true,
                corruptedScanEnabled = true,
                scanAudioIntegrity = false,
                parallelism = 4
            )
            isAuditing = false
        }
    }

    // Run audit
    LaunchedEffect(tracks) {
        // This only fires while no report exists and the library is non-empty. An empty track list
        // never starts an audit on its own, so the spinner stays until the refresh button is
        // pressed. Later changes to tracks do not re-audit once a report exists.
        if (report == null && tracks.isNotEmpty()) {
            runAudit()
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
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = ResonanceColors.textPrimary)
            }
            Spacer(Modifier.width(8.dp))
            Text("曲库智能管家", color = ResonanceColors.textPrimary,
                fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            // The weighted spacer takes the leftover width, which pushes the refresh button to the
            // far end of the header.
            Spacer(Modifier.weight(1f))
            FilledTonalButton(
                onClick = ::runAudit,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.filledTonalButtonColors(
                    containerColor = ResonanceColors.raised,
                    contentColor = ResonanceColors.primary
                ),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
            ) {
                Icon(Icons.Default.Refresh, contentDescription = null)
            }
        }

        // ── Filesystem Audio Relink Entry ──────────────────────────────────────
        AudioRelinkEntry(tracks)

        // ── Main Content ───────────────────────────────────────────────────────
        val r = report
        // The spinner covers both the first load and every refresh. Earlier results are hidden
        // while a new audit runs, not shown stale beside it.
        if (r == null || isAuditing) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = ResonanceColors.primary)
            }
        } else {
            // Stats card (health score)
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = pagePadding, vertical = 8.dp),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = ResonanceColors.glassLight)
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    // The score is read as a 0–100 value. The progress bar divides it by 100, so a
                    // score of 85 fills 0.85 of the bar. Only 90 and above get the success color.
                    val score = r.stats.healthScore
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "健康度",
                            color = ResonanceColors.textSecondary,
                            style = MaterialTheme.typography.labelMedium
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            "$score",
                            color = when {
                                score >= 90 -> ResonanceColors.success
                                score >= 70 -> ResonanceColors.warning
                                else -> ResonanceColors.warning
                            },
                            fontWeight = FontWeight.ExtraBold,
                            style = MaterialTheme.typography.headlineMedium
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    LinearProgressIndicator(
                        progress = { score / 100f },
                        modifier = Modifier.fillMaxWidth().height(6.dp),
                        color = ResonanceColors.primary,
                        trackColor = ResonanceColors.raised,
                    )
                }
            }

            // ── Tabs ───────────────────────────────────────────────────────────
            PrimaryTabRow(
                selectedTabIndex = selectedTab,
                containerColor = Color.Transparent,
                contentColor = ResonanceColors.primary,
                divider = { HorizontalDivider() },
                tabs = {
                    val tagDraftsList = r.tagDrafts
                    val tagLabel = if (tagDraftsList.isEmpty()) "演奏者优化" else "演奏者优化 (${tagDraftsList.size})"
                    val dupLabel = if (r.duplicateGroups.isEmpty()) "智能查重" else "智能查重 (${r.duplicateGroups.size})"
                    Tab(
                        selected = selectedTab == 0,
                        onClick = { selectedTab = 0 },
                        text = { Text(tagLabel) }
                    )
                    Tab(
                        selected = selectedTab == 1,
                        onClick = { selectedTab = 1 },
                        text = { Text(dupLabel) }
                    )
                }
            )

            // ── Tab Content ────────────────────────────────────────────────────
            when (selectedTab) {
                // Tab 0 shows tag drafts, and any other index shows duplicate groups. This index
                // order must match the Tab order in the row above.
                0 -> TagCleaningView(
                    r.tagDrafts,
                    { drafts ->
                        onApplyTagClean(drafts)
                        // Re-run audit after applying
                        runAudit()
                    },
                    Modifier.weight(1f).padding(horizontal = pagePadding)
                )
                else -> DuplicateCleaningView(
                    r.duplicateGroups,
                    { toDelete ->
                        onCleanDuplicates(toDelete)
                        // The callback runs before the re-audit is launched. The new report is
                        // built from tracks as this composition sees them, so it may not yet
                        // reflect the deletion.
                        runAudit()
                    },
                    Modifier.weight(1f).padding(horizontal = pagePadding)
                )
            }
        }
    }
}
