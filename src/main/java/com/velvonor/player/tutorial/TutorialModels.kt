package com.velvonor.player.tutorial

import com.velvonor.player.model.LibraryDestination

/** A control a tutorial step points at; screens mark it with Modifier.tutorialTarget. */
enum class TutorialTarget {
    LocalImport, TrackList, MiniPlayer, PlayerLyrics, PlayerQueue, PlayerFavorite, CreatePlaylist, TrackMenu,
    BiliLogin, VideoImport, Tasks, AiConfig, AiTest, AssistantSend, Screenshot, RecommendationSettings, DailyCard,
    TranslationSettings, SpeechSettings, FloatingLyrics, ExportArchive, ImportArchive,
}

/** A live signal that completes the step waiting for it (TutorialController.event). */
enum class TutorialCompletion {
    MusicAvailable, TrackSelected, PlayerOpened, LyricsViewed, QueueViewed, TrackFavorite, PlaylistCreated, TrackAdded,
    CookieAvailable, VideoFormOpened, AiConfigured, ChatSent, RecommendationsEnabled, DailyOpened, FloatingEnabled,
}

/** One step of a chapter: what to do, where ([destination]) and on which control ([target]). */
data class TutorialStep(
    val id: String,
    val title: String,
    val body: String,
    val target: TutorialTarget,
    val destination: LibraryDestination,
    /** Null when the step is only read and the user moves on by hand. */
    val completion: TutorialCompletion? = null,
    /** The step needs a current track; without one the tutorial sends the user to the library. */
    val needsTrack: Boolean = false,
    /** Library tab the step happens on ("Tracks", "Playlists"), if any. */
    val tab: String? = null,
)

/**
 * A titled list of steps. Its id is the key of its saved ChapterProgress in
 * TutorialProgress.chapters.
 */
data class TutorialChapter(
    val id: String,
    val title: String,
    val description: String,
    val steps: List<TutorialStep>,
)

/** One page of the quick overview: a title, a one-line body, detail bullets and illustration labels. */
data class QuickLesson(
    val title: String,
    val body: String,
    val bullets: List<String>,
    val illustration: List<String>,
)

/** Saved state of one chapter; [nextStep] is the index of the step to resume at. */
data class ChapterProgress(
    val nextStep: Int = 0,
    val completed: Set<String> = emptySet(),
    val skipped: Set<String> = emptySet(),
)

/** Durable tutorial progress, saved through TutorialProgressCodec. Chapters are keyed by chapter id. */
data class TutorialProgress(
    val welcomeDismissed: Boolean = false,
    val quickPage: Int = 0,
    val quickCompleted: Boolean = false,
    val chapters: Map<String, ChapterProgress> = emptyMap(),
)

/** A help article the assistant can cite; chapter entries carry the chapter to open. */
data class AssistantHelpEntry(
    val title: String,
    val body: String,
    val page: LibraryDestination,
    val chapterId: String? = null,
)

/**
 * Commits step [index] of [chapter] as completed or skipped and moves the chapter on to the next
 * step. A step counts once: completing it clears an earlier skip, and a completed step stays
 * completed.
 */
fun record(progress: TutorialProgress, chapter: TutorialChapter, index: Int, skipped: Boolean): TutorialProgress {
    /**
     * An index outside the chapter returns the progress unchanged, so nothing is written for a
     * step that does not exist.
     */
    val id = chapter.steps.getOrNull(index)?.id ?: return progress
    /**
     * A chapter with nothing saved yet starts from the defaults: step 0 and no completed or
     * skipped steps.
     */
    val saved = progress.chapters[chapter.id] ?: ChapterProgress()
    val next = if (skipped) {
        // Skipping a step that is already completed leaves the skipped set alone, so the step
        // stays counted only as completed.
        saved.copy(skipped = if (id in saved.completed) saved.skipped else saved.skipped + id)
    } else {
        saved.copy(completed = saved.completed + id, skipped = saved.skipped - id)
    }
    /**
     * nextStep becomes index + 1 whether the step was completed or skipped. After the last step of
     * a three-step chapter it is 3, which equals steps.size.
     */
    return progress.copy(chapters = progress.chapters + (chapter.id to next.copy(nextStep = index + 1)))
}
