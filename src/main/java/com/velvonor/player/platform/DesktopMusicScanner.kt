package com.velvonor.player.platform

import javax.swing.filechooser.FileNameExtensionFilter

/**
 * Accepts every desktop audio extension plus .resonance playlist packages.
 */
fun desktopMusicImportFilter(): FileNameExtensionFilter {
    val extensionNames = (DESKTOP_AUDIO_EXTENSIONS + "resonance").toTypedArray()
    return FileNameExtensionFilter("音乐与 Resonance 歌单包 (*.resonance)", *extensionNames)
}
