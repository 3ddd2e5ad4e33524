/*
 * Six track filter options, each paired with a fixed Chinese label string.
 */
package com.velvonor.player.model

enum class TrackFilterOption(val label: String) {
    All("全部"),
    Lossless("无损 FLAC"),
    HighQuality("高品质 320K"),
    MissingCover("缺少封面"),
    MissingLyrics("缺少歌词"),
    MissingMetadata("缺少歌手/专辑"),
}
