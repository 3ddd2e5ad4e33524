package com.velvonor.player.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf

import com.velvonor.player.model.LibraryDestination
import com.velvonor.player.tutorial.ChapterProgress
import com.velvonor.player.tutorial.TutorialCatalog
import com.velvonor.player.tutorial.TutorialChapter
import com.velvonor.player.tutorial.TutorialCompletion
import com.velvonor.player.tutorial.TutorialProgress
import com.velvonor.player.tutorial.TutorialStep
import com.velvonor.player.tutorial.TutorialTarget

/**
 * The whole tutorial, as hoisted state. It is handed down through the
 * [LocalTutorial] composition local, so screens never own this state and
 * leaving a course and coming back never loses the step.
 *
 * "Guidance navigation" is a call to [onNavigate], triggered at the moment
 * the tutorial says "go".
 */
class TutorialController(
    private val persist: (TutorialProgress) -> Unit,
) {
    /** Durable record. Mutated only through [update], which persists. */
    var progress by mutableStateOf(TutorialProgress())
        private set

    /** False until the first saved snapshot has been restored. */
    var loaded by mutableStateOf(false)
        private set

    /** The one-time first-visit offer. */
    var showWelcome by mutableStateOf(false)
        private set

    // ---- presentation ----

    /** Which lesson is running, if any. */
    var activeChapterId by mutableStateOf<String?>(null)
        private set

    /** The quick overview runs in its own mode. */
    var quickMode by mutableStateOf(false)
        private set

    /** A chapter open for reading, not learning. */
    var readingChapterId by mutableStateOf<String?>(null)

    /** Bumped by [locate] so overlay surfaces can reveal the step's target. */
    var locationRequest by mutableStateOf(0)
        private set

    /** One-shot: the chapter that was just finished. */
    var finishedChapterId by mutableStateOf<String?>(null)

    // ---- context mirrored by the shell, read by conditions ----

    /** Where the menu currently stands, mirrored by the shell. */
    var currentDestination by mutableStateOf<LibraryDestination>(LibraryDestination.Library)
    var hasTrack by mutableStateOf(false)

    /**
     * The shell's "move there". A no-op until the shell sets it.
     */
    var onNavigate: (LibraryDestination) -> Unit = {}

    /** Live geometry of the anchors present in this frame. */
    internal val anchors = mutableStateMapOf<TutorialTarget, TutorialAnchor>()

    // ---- queries ----

    val chapter: TutorialChapter?
        get() = TutorialCatalog.chapter(activeChapterId)

    val stepIndex: Int
        get() = progress.chapters[activeChapterId]?.nextStep ?: 0

    val step: TutorialStep?
        get() = chapter?.steps?.getOrNull(stepIndex)

    fun restore(value: TutorialProgress) {
        progress = value
        loaded = true
    }

    private var welcomeChecked = false

    /** Offers the welcome once per session, unless it was dismissed before. */
    fun offerWelcome() {
        // Before restore the progress is the default, so checking then could offer a welcome the
        // user already dismissed.
        if (loaded && !welcomeChecked) {
            welcomeChecked = true
            // welcomeChecked is set before reading the flag, so a later dismissal in the same
            // session never re-offers the welcome.
            showWelcome = !progress.welcomeDismissed
        }
    }

    /**
     * Every durable change goes through here so memory and storage never diverge; presentation
     * fields are not persisted.
     */
    private fun update(value: TutorialProgress) {
        progress = value
        persist(value)
    }

    // ---- entry points ----

    fun dismissWelcome() {
        showWelcome = false
        // Persists on every call, so each entry point writes progress even when the welcome was
        // already dismissed.
        update(progress.copy(welcomeDismissed = true))
    }

    fun directory() {
        dismissWelcome()
        activeChapterId = null
        quickMode = false
        readingChapterId = null
        onNavigate(LibraryDestination.Tutorial)
    }

    fun quick(restart: Boolean = false) {
        dismissWelcome()
        activeChapterId = null
        quickMode = true
        readingChapterId = null
        if (restart) update(progress.copy(quickPage = 0))
        onNavigate(LibraryDestination.Tutorial)
    }

    fun quickPage(index: Int) {
        // Clamped to the catalog's quick pages; an empty quick list would make this range empty
        // and coerceIn throw.
        update(progress.copy(quickPage = index.coerceIn(TutorialCatalog.quick.indices)))
    }

    fun finishQuick() {
        update(progress.copy(quickCompleted = true))
        quickMode = false
        onNavigate(LibraryDestination.Library)
    }

    /** Start (or resume) a chapter. */
    fun start(chapter: TutorialChapter, restart: Boolean = false) {
        dismissWelcome()
        quickMode = false
        readingChapterId = null
        finishedChapterId = null
        val saved = progress.chapters[chapter.id]
        // A finished or restarted chapter always begins at step one.
        if (restart || (saved?.nextStep ?: 0) >= chapter.steps.size) {
            update(progress.copy(chapters = progress.chapters + (chapter.id to ChapterProgress())))
        }
        activeChapterId = chapter.id
        locate()
    }

    /**
     * Move the interface to the step's destination and ask the owning
     * surface to show the exact target.
     */
    fun locate() {
        val current = step ?: return
        // Incremented even when the page does not change, so surfaces keyed on this counter
        // re-reveal the target for a repeated request.
        locationRequest++
        val page = when {
            // A step that needs a track falls back to the Library when nothing is loaded, so the
            // user can pick one before the step can be met.
            current.needsTrack && !hasTrack -> LibraryDestination.Library
            else -> current.destination
        }
        // The player is an overlay on the current screen, never navigated to.
        onNavigate(if (page == LibraryDestination.Playing) LibraryDestination.Library else page)
    }

    /** Commit the current step and move to the next, or finish the chapter. */
    fun advance(skipped: Boolean = false) {
        val current = chapter ?: return
        update(
            com.velvonor.player.tutorial.record(progress, current, stepIndex, skipped),
        )
        // Re-read after recording: stepIndex now reflects the saved nextStep, so reaching
        // steps.size means the last step was just committed and the chapter is done.
        if (stepIndex >= current.steps.size) {
            finishedChapterId = current.id
            activeChapterId = null
            quickMode = false
            onNavigate(LibraryDestination.Tutorial)
        } else {
            locate()
        }
    }

    /** A live signal; completes the step only when it is the one being
     *  taught. Stale events from an earlier step are dropped. */
    fun event(event: TutorialCompletion) {
        // Compared by equality, so only an event equal to the current step's completion advances.
        if (step?.completion == event) advance()
    }

    /** Hide the overlay without ending anything: the step survives. */
    fun pause() {
        // Only presentation state is cleared; the chapter's nextStep stays in progress, so start
        // resumes here.
        activeChapterId = null
        quickMode = false
        readingChapterId = null
        onNavigate(LibraryDestination.Tutorial)
    }
}

/** Null where no controller is provided. */
val LocalTutorial = staticCompositionLocalOf<TutorialController?> { null }
