/*
 * Supplies candidate songs for a request, suspending while it searches.
 */
package com.velvonor.player.media

import com.velvonor.player.model.SongRequest

interface SongMetadataLookup { suspend fun search(song: SongRequest): List<SongRequest> }
