/*
 * Resolves the edited title, artist and album against the track's current values and tries to
 * write them into the local audio file's tag. It then saves the updated track to the library and
 * returns it. The library update happens even when the tag write fails.
 */
package com.velvonor.player.platform

import com.velvonor.player.model.Track

/**
 * Applies user-edited metadata to a track and, when the file path is known, writes it back into the
 * audio file's tag (jaudiotagger).
 */
internal suspend fun applyEditedMetadata(
    services: DesktopPlatformServices,
    newTitle: String,
    newArtist: String,
    newAlbum: String,
    track: Track,
): Track {
    // Blank or whitespace-only input keeps the existing value, so "  " leaves the title unchanged.
    val title = newTitle.trim().ifBlank { track.title }
    val artist = newArtist.trim().ifBlank { track.artist }
    val album = newAlbum.trim().ifBlank { track.album }

    val path = track.sourceUri?.takeIf { it.isNotBlank() }?.let { localPath(it).toAbsolutePath().normalize() }
    if (path != null && java.nio.file.Files.isRegularFile(path)) {
        // Exceptions from reading, tagging or committing are discarded.
        runCatching {
            val file = org.jaudiotagger.audio.AudioFileIO.read(path.toFile())
            // A file without a tag gets a default one attached before the fields are set.
            val tag = file.tag ?: file.createDefaultTag().also { file.setTag(it) }
            tag.setField(org.jaudiotagger.tag.FieldKey.TITLE, title)
            tag.setField(org.jaudiotagger.tag.FieldKey.ARTIST, artist)
            tag.setField(org.jaudiotagger.tag.FieldKey.ALBUM, album)
            file.commit()
        }
    }

    val updated = track.copy(title = title, artist = artist, album = album)
    services.library.updateTracks(listOf(updated))
    return updated
}
