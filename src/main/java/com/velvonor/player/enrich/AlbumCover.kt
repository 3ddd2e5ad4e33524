package com.velvonor.player.enrich

import java.nio.file.Path

/**
 * An album cover image at [path], with the [source] it came from.
 */
data class AlbumCover(
  val path: Path,
  val album: String,
  val source: String,
)
