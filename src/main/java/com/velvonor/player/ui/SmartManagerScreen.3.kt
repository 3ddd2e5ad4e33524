package com.velvonor.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.model.CleanTagDraft

// Tag-cleaning view: an empty-state message, or the list of tags with select and apply actions.
@Composable
private fun TagCleaningView(
    drafts: List<CleanTagDraft>,
    onApply: (List<CleanTagDraft>) -> Unit,
    modifier: Modifier = Modifier
) {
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
        // An empty list shows only this message, and the selection state below is never created.
        return
    }

    // 管理每个 trackId 对应的选中状态
    val selectionMap = remember(drafts) {
        // Keyed on drafts, so a new list resets the selection to each draft's own selected flag.
        // Entries are keyed by trackId; if two drafts share one, the later draft's flag wins.
        mutableStateOf(drafts.associate { it.trackId to it.selected })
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
                TextButton(onClick = { selectAllTags(drafts, selectionMap) }) { SelectAllLabel() }
                TextButton(onClick = { clearAllTags(drafts, selectionMap) }) { ClearAllLabel() }
            }
        }

        // 主列表
        LazyColumn(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The LazyListScope is passed explicitly as this, so the helper can add items to this
            // column.
            tagListContent(drafts, selectionMap, this)
        }

        // 应用按钮
        val selectedCount = selectionMap.value.count { it.value }
        // The button stays disabled until at least one trackId is marked true. The count is over
        // map entries, so a trackId shared by several drafts counts once.
        Button(
            onClick = { applyTagCleaning(drafts, onApply, selectionMap) },
            modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
            enabled = selectedCount > 0,
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = ResonanceColors.primary,
                contentColor = ResonanceColors.canvas
            )
        ) {
            // The label gets the same selectedCount that decides whether the button is enabled.
            applyButtonContent(selectedCount)
        }
    }
}
