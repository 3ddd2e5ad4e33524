/*
 * Loads saved tutorial progress into the tutorial controller. Any exception from loading or
 * restoring goes to the import message, and a null exception message appears as empty text.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState
import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.ui.TutorialController

suspend fun restoreTutorialProgress(tutorial: TutorialController, services: PlatformServices, importMessage: MutableState<String?>) {
    try {
        tutorial.restore(services.loadTutorialProgress())
    } catch (t: Exception) {
        importMessage.value = "教程进度读取失败：${t.message.orEmpty()}"
    }
}
