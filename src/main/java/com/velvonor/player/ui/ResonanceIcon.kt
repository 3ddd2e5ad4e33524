package com.velvonor.player.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/** A decorative icon at the size a button puts before its label, in the button's content colour. */
@Composable
fun ResonanceIcon(icon: ImageVector) {
    // No content description, so screen readers read only the label beside the icon; 18 dp matches
    // the size a button puts before its label.
    Icon(icon, null, Modifier.size(18.dp))
}

/** A decorative icon at the standard size, as icon buttons and list badges show it. */
@Composable
fun SystemIcon(icon: ImageVector) {
    Icon(icon, null)
}

/** A button label after a [ResonanceIcon], spaced from it. */
@Composable
fun ResonanceText(text: String) {
    // 8 dp of start padding keeps the label clear of the icon.
    Text(text, Modifier.padding(start = 8.dp))
}
