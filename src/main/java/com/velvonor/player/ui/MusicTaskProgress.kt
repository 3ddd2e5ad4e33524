/*
 * Shows one import-progress snapshot as a label row with a cancel button, then a bar, then an
 * optional detail line. The label joins only the non-blank stage and file name with a middle dot,
 * so a blank file name leaves just the stage. Nothing is stored here: each recomposition reads
 * progress again, and cancelling only calls onCancel.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velvonor.player.model.ImportProgress

/**
 * The running assistant task: its stage and file, a bar and a cancel action. The bar is
 * determinate when the progress has a fraction or a total to count against, else it runs
 * indefinitely.
 */
@Composable
fun MusicTaskProgress(progress: ImportProgress, onCancel: () -> Unit) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                listOf(progress.stage, progress.fileName).filter(String::isNotBlank).joinToString(" · "),
                Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            TextButton(onClick = onCancel) { Text("取消") }
        }
        // An explicit fraction wins. Otherwise completed / total is used only when total is
        // positive, so a total of 0 skips the division and gives the indeterminate bar. Completed
        // 3 of total 12 gives 0.25.
        val fraction = progress.fraction
            ?: progress.total.takeIf { it > 0 }?.let { progress.completed.toFloat() / it }
        if (fraction == null) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        } else {
            // The fraction is clamped, so a ratio such as 14 / 12 draws as a full bar.
            LinearProgressIndicator(progress = { fraction.coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth())
        }
        if (progress.detail.isNotBlank()) {
            Text(progress.detail, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
