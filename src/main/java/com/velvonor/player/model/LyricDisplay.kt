/*
 * Chooses which lyric lines are shown: original, translation, or both together.
 */
package com.velvonor.player.model

enum class LyricDisplay {
    Original,
    Translation,
    Bilingual,
}
