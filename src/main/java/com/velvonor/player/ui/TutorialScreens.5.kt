package com.velvonor.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.tutorial.QuickLesson

@Composable
private fun TutorialIllustrationContent(lesson: QuickLesson, icon: ImageVector) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(30.dp), tint = ResonanceColors.primary)
            // first() throws NoSuchElementException if illustration is empty, so every lesson
            // needs at least one line, which serves as the title.
            Text(lesson.illustration.first(), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            // The weighted spacer pushes the label to the row's end, so the title keeps its
            // natural width and stays next to the icon.
            Spacer(Modifier.weight(1f))
            Text("界面示意", style = MaterialTheme.typography.labelSmall, color = ResonanceColors.muted)
        }
        // Lines after the first become separate rounded rows; a one-element illustration shows
        // only the header row.
        lesson.illustration.drop(1).forEach { line ->
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                color = ResonanceColors.canvas.copy(alpha = 0.8f),
            ) {
                illustrationLine(line)
            }
        }
    }
}

// Stores the element's position in the window whenever its layout is placed.
private fun Modifier.trackOrigin(origin: MutableState<Offset>) =
    onGloballyPositioned { coordinates -> origin.value = coordinates.positionInWindow() }

/**
 * Must be called inside a Row because weight(1f) needs RowScope; the text takes the remaining
 * width and is cut to two lines with an ellipsis.
 */
@Composable
private fun RowScope.Illustrated(text: String) {
    Text(
        text,
        modifier = Modifier
            .weight(1f)
            .padding(11.dp),
        style = MaterialTheme.typography.bodySmall,
        color = ResonanceColors.onSurface,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
private fun SoundWave() {
    Row(
        modifier = Modifier.height(34.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Fixed bar heights in dp give a static waveform; every value must stay at or below the
        // row's 34.dp height or the bar is clipped.
        listOf(12, 22, 16, 30, 18, 26, 13, 24, 17).forEach { value ->
            Box(
                Modifier
                    .width(4.dp)
                    .height(value.dp)
                    .background(ResonanceColors.accent.copy(alpha = 0.76f), RoundedCornerShape(99.dp)),
            )
        }
    }
}
