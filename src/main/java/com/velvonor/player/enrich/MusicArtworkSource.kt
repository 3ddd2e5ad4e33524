package com.velvonor.player.enrich

import com.velvonor.player.model.SongRequest

/**
 * Finds a trusted album cover for a song; force searches again past the cache.
 */
interface MusicArtworkSource {
    /**
     * A null result means no cover was found for the song; callers must handle it whether or not
     * force is set.
     */
    suspend fun find(song: SongRequest, force: Boolean): AlbumCover?
}
