/*
 * Installs a music source from a script file the user picks, then reports its name.
 */
package com.velvonor.player.ui

import com.velvonor.player.platform.MusicAssistantServices

internal suspend fun importSourceFile(
    feature: MusicFeatureController,
    assistant: MusicAssistantServices,
) {
    // A null pick ends here, with no install and no message.
    val script = feature.services.chooseMusicSourceFile() ?: return
    val installed = assistant.installSource(script)
    feature.message = "已导入 ${installed.name}"
}
