/*
 * Runs SmartLibraryAuditEngine.audit on small Track lists and checks the report's counts,
 * tag-cleaning drafts and duplicate groups. The helper gives each track a source path and a MIME
 * type, and the duplicate test varies the MIME type to see which copy is kept.
 */
package com.velvonor.player.model

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class SmartLibraryAuditEngineTest {
    private fun track(id: String, title: String, artist: String, album: String = "专辑", duration: String = "3:30", mime: String = "audio/mpeg") =
        Track(id, title, artist, album, duration, 0, sourceUri = "/music/$id", mimeType = mime)

    @Test
    fun untidyTagsBecomeDraftsAndTidyOnesDoNot() {
        val report = SmartLibraryAuditEngine.audit(
            listOf(
                track("a", "[flac] 晴天.mp3", "周杰伦"),
                track("b", "陈奕迅 - 十年", "", album = ""),
                track("c", "后来", "刘若英"),
            )
        )
        assertEquals(3, report.totalScanned)
        // Only a and b need changes. c's tags are already tidy, so it yields no draft.
        assertEquals(2, report.tagIssueCount)
        val first = report.tagDrafts.single { it.originalTrackId == "a" }
        // The bracketed format tag and the file extension are both stripped from the title.
        assertEquals("晴天", first.cleanTitle)
        assertEquals("周杰伦", first.cleanArtist)
        // Drafts come out already approved.
        assertTrue(first.isApproved)
        // The artist is split out of the title, and the missing album is named after the single.
        val second = report.tagDrafts.single { it.originalTrackId == "b" }
        assertEquals("陈奕迅", second.cleanArtist)
        assertEquals("十年", second.cleanTitle)
        assertEquals("单曲 - 十年", second.cleanAlbum)
    }

    @Test
    fun versionsOfOneSongGroupAndTheFlacIsKept() {
        val report = SmartLibraryAuditEngine.audit(
            listOf(
                track("mp3", "Take On Me", "A-Ha"),
                track("flac", "take on me!", "a-ha", mime = "audio/flac"),
                // Another length is another recording, not a duplicate.
                track("live", "Take On Me", "A-Ha", duration = "4:10"),
            )
        )
        val group = report.duplicateGroups.single()
        assertEquals(1, report.duplicateGroupCount)
        // Title and artist are compared without regard to case or the trailing "!". The 4:10 track
        // stays out because its duration differs.
        assertEquals(setOf("mp3", "flac"), group.tracks.map { it.id }.toSet())
        // The audio/flac copy is chosen to keep over the audio/mpeg one.
        assertEquals("flac", group.preferredKeepTrackId)
        // Choosing a track to keep does not list the other version for cleaning here.
        assertTrue(group.tracksToClean.isEmpty())
    }

    @Test
    fun tracksWithoutArtistAreNeverGroupedAsDuplicates() {
        val report = SmartLibraryAuditEngine.audit(listOf(track("x", "Intro", ""), track("y", "Intro", "")))
        // With an empty artist, identical titles are not grouped, so generic names like Intro do
        // not collapse together.
        assertTrue(report.duplicateGroups.isEmpty())
    }
}
