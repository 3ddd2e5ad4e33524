package com.velvonor.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvonor.player.design.ResonanceColors

// Draws a labelled summary statistic, with a large value above a smaller caption.
@Composable
private fun SummaryStat(label: String, value: String, isHighlight: Boolean = false) {
    // Children stack top to bottom in call order, so the value must be emitted before the label to
    // sit above it.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        // isHighlight recolours only the value; the caption below always keeps the dim colour.
        Text(value, color = if (isHighlight) ResonanceColors.primary else ResonanceColors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(4.dp))
        Text(label, color = ResonanceColors.dim, fontSize = 12.sp)
    }
}
