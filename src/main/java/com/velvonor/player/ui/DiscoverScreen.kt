package com.velvonor.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import com.velvonor.player.platform.ResonanceBackHandler

/**
 * The search page: one query field kept on the feature controller, so the text survives leaving
 * the page, over the online search of the installed sources. The library's semantic search
 * belongs under the same field.
 */
@Composable
fun DiscoverScreen(compact: Boolean, onBack: () -> Unit) {
    // Without a feature controller the page draws nothing and registers no back handler.
    val feature = LocalMusicFeatures.current ?: return
    val focus = remember { FocusRequester() }
    ResonanceBackHandler(enabled = true, onBack = onBack)
    // Ctrl+F raises the request count; every new count focuses the field.
    LaunchedEffect(feature.searchFocusRequest) {
        // The starting count of 0 does not focus the field. Because the effect also runs on
        // entering composition, coming back to the page after any Ctrl+F focuses the field again.
        if (feature.searchFocusRequest > 0) focus.requestFocus()
    }
    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = if (compact) 16.dp else 28.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, null)
            }
            Text("发现", style = MaterialTheme.typography.headlineMedium)
        }
        OutlinedTextField(
            value = feature.searchQuery,
            onValueChange = { feature.searchQuery = it.take(200) },
            modifier = Modifier.fillMaxWidth().focusRequester(focus),
            label = { Text("歌名或歌手") },
            singleLine = true,
        )
        // The library's own search by mood and tempo stands beside the online one.
        SemanticSongSearch(
            feature.searchQuery, feature.library, { track -> feature.onPlay(track, feature.library) },
            modifier = Modifier.weight(1f),
        )
        // Both searches have weight 1f, so they split the remaining height equally.
        OnlineSongSearch(feature.searchQuery, Modifier.weight(1f))
    }
}
