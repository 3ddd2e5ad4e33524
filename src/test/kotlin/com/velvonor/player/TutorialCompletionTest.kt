/*
 * Drives the organize tutorial chapter through checkTutorialCompletion with fixed library, player
 * and playlist state, checking the current step after each call. The tracks, player and playlists
 * are plain values, and a desktop services instance in a temporary folder backs
 * MusicFeatureController. With the same state, the last two calls pass the create and membership
 * steps one at a time, one step per call.
 */
package com.velvonor.player

import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.Track
import com.velvonor.player.platform.DesktopPlatformServices
import com.velvonor.player.tutorial.TutorialCatalog
import com.velvonor.player.tutorial.TutorialProgress
import com.velvonor.player.ui.MusicFeatureController
import com.velvonor.player.ui.TutorialController
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

/** The organize chapter as App's state checks complete it: favorite, own playlist, track in it. */
class TutorialCompletionTest {
    @Test
    fun eachStepOfTheOrganizeChapterCompletesOnceTheStateHoldsIt() = runBlocking {
        val root = createTempDirectory("resonance-tutorial-")
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val services = DesktopPlatformServices(root.resolve("data"))
        try {
            val features = MusicFeatureController(services, scope)
            // The callback does nothing, and the progress is fresh, so the chapter begins at its
            // first step.
            val tutorial = TutorialController {}.apply { restore(TutorialProgress()) }
            tutorial.start(TutorialCatalog.chapter("organize")!!)
            // The track is already a favourite, so the first check passes the favourite step at
            // once.
            val track = Track("t", "Dawn", "Band", "Album", "0:01", 7, isFavorite = true)
            val player = PlayerState(currentTrack = track)
            val daily = Playlist("resonance-daily-recommendations", "每日推荐", "1 首", listOf(track), 1)
            checkTutorialCompletion(tutorial, features, listOf(track), player, listOf(daily))
            assertEquals("create", tutorial.step?.id)
            // The daily recommendations never count as the user's own playlist.
            checkTutorialCompletion(tutorial, features, listOf(track), player, listOf(daily))
            assertEquals("create", tutorial.step?.id)
            // Mix holds the track, so it meets both the create and the membership steps, yet the
            // check passes them on separate calls.
            val own = listOf(daily, Playlist("user-1", "Mix", "1 首", listOf(track), 2))
            checkTutorialCompletion(tutorial, features, listOf(track), player, own)
            assertEquals("membership", tutorial.step?.id)
            checkTutorialCompletion(tutorial, features, listOf(track), player, own)
            assertEquals("delete-note", tutorial.step?.id)
        } finally {
            scope.cancel()
            services.close()
            root.toFile().deleteRecursively()
        }
    }
}
