/*
 * Lays out one list row as a rounded card. The row holds a fixed badge box, a weighted text column
 * and the trailing slot, all centred vertically. The caller supplies each slot as a composable.
 * This code adds the surface, the sizes, the colours and the typography, so a slot can emit plain
 * Text and still take on the title or subtitle style.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/**
 * A list row on a rounded surface: a leading badge (data), title over subtitle, and trailing
 * actions at the end.
 */
@Composable
fun RoundedTile(
    data: @Composable () -> Unit,
    title: @Composable () -> Unit,
    subtitle: @Composable () -> Unit,
    trailing: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first, so whatever it adds applies outside the clip, the
    // background and the inner padding. The 12 dp spacing sits between the badge, the text column
    // and the trailing slot.
    Row(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surfaceContainer)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The badge box is always 40 dp square with its content centred, so badges of different
        // sizes line up from row to row.
        Box(
            Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(MaterialTheme.colorScheme.surfaceContainerHighest),
            contentAlignment = Alignment.Center,
        ) { data() }
        // Weight 1 lets the text column take all the width the badge and trailing slot leave,
        // which keeps the trailing slot at the end of the row.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            ProvideTextStyle(MaterialTheme.typography.titleMedium) { title() }
            // Only the subtitle gets the muted content colour; the title keeps the inherited
            // colour.
            CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onSurfaceVariant) {
                ProvideTextStyle(MaterialTheme.typography.bodySmall) { subtitle() }
            }
        }
        // The trailing slot is measured at its own width before the weighted column gets the rest.
        trailing()
    }
}
