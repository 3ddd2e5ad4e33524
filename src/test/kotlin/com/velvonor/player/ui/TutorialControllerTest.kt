/*
 * Walks the first-song chapter from TutorialCatalog through a TutorialController, recording each
 * saved TutorialProgress and each page the controller opens. Events move the steps on, a stale
 * event is ignored and one step is skipped. The last saved progress must equal the expected
 * ChapterProgress and survive a TutorialProgressCodec encode and decode.
 */
package com.velvonor.player.ui

import com.velvonor.player.features.TutorialProgressCodec
import com.velvonor.player.model.LibraryDestination
import com.velvonor.player.tutorial.ChapterProgress
import com.velvonor.player.tutorial.TutorialCatalog
import com.velvonor.player.tutorial.TutorialCompletion
import com.velvonor.player.tutorial.TutorialProgress
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class TutorialControllerTest {
    @Test
    fun followsTheFirstChapterFromStartToCompletionAndSavesIt() {
        val saved = mutableListOf<TutorialProgress>()
        val pages = mutableListOf<LibraryDestination>()
        // Every progress the controller saves is appended to saved, and every page it opens to
        // pages.
        val tutorial = TutorialController(saved::add).apply { onNavigate = { pages += it } }
        tutorial.restore(TutorialProgress())
        val chapter = TutorialCatalog.chapter("first-song")!!

        tutorial.start(chapter)
        assertEquals("import", tutorial.step?.id)
        assertEquals(LibraryDestination.Import, pages.last())
        // An event for another step is stale and changes nothing.
        tutorial.event(TutorialCompletion.QueueViewed)
        assertEquals(0, tutorial.stepIndex)

        tutorial.event(TutorialCompletion.MusicAvailable)
        assertEquals("play", tutorial.step?.id)
        tutorial.hasTrack = true
        tutorial.event(TutorialCompletion.TrackSelected)
        // The player is an overlay, so its steps stay on the library page.
        assertEquals(LibraryDestination.Library, pages.last())
        tutorial.event(TutorialCompletion.PlayerOpened)
        // The step shown after PlayerOpened is passed with skipped = true, so it is recorded as
        // skipped, not completed.
        tutorial.advance(skipped = true)
        assertEquals("queue", tutorial.step?.id)
        tutorial.event(TutorialCompletion.QueueViewed)

        assertEquals("first-song", tutorial.finishedChapterId)
        assertNull(tutorial.activeChapterId)
        assertEquals(LibraryDestination.Tutorial, pages.last())
        // Four step ids count as completed and lyrics, the skipped step, is kept apart from them.
        val expected = ChapterProgress(5, setOf("import", "play", "expand", "queue"), setOf("lyrics"))
        assertEquals(expected, saved.last().chapters["first-song"])
        // Encoding and then decoding gives back an equal value.
        assertEquals(saved.last(), TutorialProgressCodec.decode(TutorialProgressCodec.encode(saved.last())))

        // A finished chapter starts again at its first step.
        tutorial.start(chapter)
        assertEquals("import", tutorial.step?.id)
    }
}
