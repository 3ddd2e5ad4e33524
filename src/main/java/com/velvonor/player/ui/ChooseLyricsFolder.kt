/*
 * Asks the appearance controller for a lyrics folder; a non-null result is stored, saved through
 * the callback and confirmed by a message, while any exception sets a failure message.
 */
package com.velvonor.player.ui

import androidx.compose.runtime.MutableState

import com.velvonor.player.design.AppearanceController

internal suspend fun chooseLyricsFolder(
    appearance: AppearanceController,
    onSaveCustomLyricsFolder: (String) -> Unit,
    lyricsFolder: MutableState<String>,
    folderSavedMessage: MutableState<String>
) {
    try {
        val folder = appearance.chooseLyricsFolder()
        // A null result leaves the state, the callback and the message untouched.
        if (folder != null) {
            lyricsFolder.value = folder
            onSaveCustomLyricsFolder(folder)
            folderSavedMessage.value = "歌词目录已保存"
        }
    } catch (e: Exception) {
        folderSavedMessage.value = "无法选择歌词目录"
    }
}
