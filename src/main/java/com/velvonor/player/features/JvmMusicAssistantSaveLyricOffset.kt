package com.velvonor.player.features

import com.velvonor.player.lyrics.LyricOffsetStore
import com.velvonor.player.model.Lyrics
import com.velvonor.player.model.Track

fun JvmMusicAssistant.saveLyricOffset(lyrics: Lyrics, deltaMs: Long, track: Track): Lyrics {
    // The accumulated offset stays within ±10 minutes; 590000 plus 20000 saves 600000.
    val offset = (lyrics.offsetMs + deltaMs).coerceIn(-600_000L, 600_000L)
    LyricOffsetStore.write(store.directory.parent.resolve("lyrics-cache"), track, offset)
    return lyrics.copy(offsetMs = offset)
}
