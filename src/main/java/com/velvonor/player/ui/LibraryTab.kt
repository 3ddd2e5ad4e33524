/*
 * Defines the four library tabs, each paired with the label shown for it.
 */
package com.velvonor.player.ui

internal enum class LibraryTab(val label: String) {
    Tracks("歌曲"),
    Playlists("歌单"),
    Albums("专辑"),
    Artists("歌手")
}
