/*
 * Tests PlainSyncPackage, which exports tracks, covers and playlists to a .resonance zip and
 * imports them into a managed folder. The tests check a round trip into a fresh folder, a second
 * import that adds no files, and the refusal of damaged audio or a non-zip file before any file is
 * written. They also check that a failing onCommit callback puts replaced files back and removes
 * new ones. All files live under one temporary root, and the helper track writes known source
 * bytes there, so imported content can be compared as text.
 */
package com.velvonor.player.sync

import com.velvonor.player.model.Playlist
import com.velvonor.player.model.Track
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlin.io.path.createTempDirectory
import kotlin.io.path.readBytes
import kotlin.io.path.readText
import kotlin.io.path.writeBytes
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class PlainSyncPackageTest {
    /**
     * Holds the source files, the packages and every managed folder of this test instance.
     */
    private val root = createTempDirectory("sync-test")
    private val source = Files.createDirectories(root.resolve("source"))

    /**
     * Writes the audio text to source/<id>.mp3 and, when a cover is given, the cover text to
     * source/<id>.jpg; track a has a cover, b has none.
     */
    private fun track(id: String, audio: String, cover: String?) = Track(
        id, "歌 $id", "歌手 $id", "专辑", "3:00", 7,
        sourceUri = source.resolve("$id.mp3").also { it.writeText(audio) }.toString(),
        artworkPath = cover?.let { text -> source.resolve("$id.jpg").also { it.writeText(text) }.toString() },
    )

    private val first = track("a", "audio-a", "cover-a")
    private val second = track("b", "audio-b", null)

    /** Exports the two tracks with one playlist that holds them in reverse order. */
    private fun export(): Path = root.resolve("out/通勤.resonance").also { target ->
        PlainSyncPackage().export(
            target, listOf(first, second), listOf(Playlist("p", "通勤", "2 首", listOf(second, first), 3)),
            { Files.newInputStream(Path.of(it.sourceUri!!)) },
            { track -> track.artworkPath?.let { Files.newInputStream(Path.of(it)) } },
        )
    }

    /**
     * Counts regular files anywhere under the directory, to show that an import added nothing or
     * that nothing landed.
     */
    private fun files(directory: Path) = Files.walk(directory).use { paths -> paths.filter(Files::isRegularFile).count() }

    @Test
    fun packageImportedIntoAFreshFolderBringsBackTracksCoversAndOrderAndASecondImportAddsNoFiles() {
        // The managed folder starts out not existing and is separate from the source folder.
        val managed = root.resolve("other-machine/music")
        val imported = PlainSyncPackage().import(export(), managed)

        // Tracks come back in export order, with the same audio and cover bytes.
        assertEquals(listOf("a", "b"), imported.tracks.map { it.id })
        assertEquals("audio-a", Path.of(imported.tracks[0].sourceUri!!).readText())
        assertEquals("cover-a", Path.of(imported.tracks[0].artworkPath!!).readText())
        // A track exported without a cover still has none after import.
        assertEquals(null, imported.tracks[1].artworkPath)
        // The playlist keeps its own order, b then a, which differs from the track order.
        assertEquals(listOf("b", "a"), imported.playlists.single().tracks.map { it.id })
        val count = files(managed)

        // The export is written again to the same target; importing it again into the same folder
        // gives equal tracks and no extra files.
        val again = PlainSyncPackage().import(export(), managed)
        assertEquals(imported.tracks, again.tracks)
        assertEquals(count, files(managed))
    }

    @Test
    fun damagedAudioIsRefusedBeforeAnythingLandsInTheManagedFolder() {
        val original = export()
        val damaged = root.resolve("damaged.resonance")
        // Copies the package entry by entry and appends one byte to every entry under audio/, so
        // each audio entry differs from what the package recorded for it.
        ZipInputStream(Files.newInputStream(original)).use { input ->
            ZipOutputStream(Files.newOutputStream(damaged)).use { output ->
                generateSequence { input.nextEntry }.forEach { entry ->
                    val bytes = input.readBytes()
                    // A new entry built from the name alone lets the zip stream work out size and
                    // CRC for the changed bytes.
                    output.putNextEntry(ZipEntry(entry.name))
                    output.write(if (entry.name.startsWith("audio/")) bytes + 1 else bytes)
                    output.closeEntry()
                }
            }
        }
        val managed = root.resolve("music")
        // The refusal message starts with the track-check prefix.
        val failure = assertFailsWith<IllegalArgumentException> { PlainSyncPackage().import(damaged, managed) }
        assertTrue(failure.message!!.startsWith("曲目校验失败"))
        // The check fails before any file is placed in the managed folder.
        assertEquals(0, files(managed))

        // A file that is not a zip archive is refused with IllegalArgumentException too.
        root.resolve("not-a-zip.resonance").writeBytes("RESONPKG old".toByteArray())
        assertFailsWith<IllegalArgumentException> { PlainSyncPackage().import(root.resolve("not-a-zip.resonance"), managed) }
    }

    @Test
    fun aFailedCommitRestoresReplacedFilesAndRemovesNewOnes() {
        val managed = root.resolve("music")
        // The first import fills the managed folder, so the second one replaces one file and adds
        // another.
        val earlier = PlainSyncPackage().import(export(), managed)
        // Track a's file is edited locally, so the next import must replace it.
        val kept = Path.of(earlier.tracks[0].sourceUri!!).also { it.writeText("edited here") }
        // Track b's file is deleted, so the next import must create it anew.
        val added = Path.of(earlier.tracks[1].sourceUri!!).also(Files::delete)

        assertFailsWith<IllegalStateException> {
            // onCommit throws IllegalStateException after the files are placed, and it comes out
            // of import unchanged.
            PlainSyncPackage().import(export(), managed, onCommit = { error("library save failed") })
        }
        // The replaced file holds the local edit again, not the package content.
        assertEquals("edited here", kept.readText())
        // The file the failed import added is gone again.
        assertTrue(Files.notExists(added))
        // The cover, which both imports share, still holds its original bytes.
        assertContentEquals("cover-a".toByteArray(), Path.of(earlier.tracks[0].artworkPath!!).readBytes())
    }
}
