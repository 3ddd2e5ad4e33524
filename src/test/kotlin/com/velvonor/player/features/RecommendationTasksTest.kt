/*
 * Tests how the JVM music assistant keeps per-song recommendation votes and comments, sends them
 * to the AI model and scores candidates with them, and how its task journal groups, retries and
 * marks steps. Each test builds a fresh assistant over an in-memory library with a stub transport
 * that always answers with a fixed candidate list and records every prompt. A journal opened
 * directly on the same "assistant" store writes entries that the assistant shows in its state only
 * after settings() is called. The recommendation tests switch on AI mode through saveSettings
 * before calling recommend.
 */
package com.velvonor.player.features

import com.velvonor.player.ai.AiReply
import com.velvonor.player.ai.MusicAiTransport
import com.velvonor.player.model.AiConnection
import com.velvonor.player.model.AiProvider
import com.velvonor.player.model.AssistantUsage
import com.velvonor.player.model.AudioFileInfo
import com.velvonor.player.model.DeleteTrackReport
import com.velvonor.player.model.MusicFeatureSettings
import com.velvonor.player.model.MusicTaskOutcome
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.RecommendationFeedback
import com.velvonor.player.model.RecommendationMode
import com.velvonor.player.model.RecommendationVote
import com.velvonor.player.model.SongRequest
import com.velvonor.player.model.Track
import com.velvonor.player.model.VideoImportRequest
import com.velvonor.player.model.groupMusicTasks
import com.velvonor.player.platform.DesktopPlatformServices
import com.velvonor.player.ui.MusicFeatureController
import com.velvonor.player.ui.RecommendationFeedbackCoordinator
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.io.TempDir

/** The recommendation feedback and the task journal as the Recommendations and Tasks screens use them. */
class RecommendationTasksTest {
    /**
     * JUnit injects a new directory for each test, and every store lives under it, so no test sees
     * another's votes or tasks.
     */
    @TempDir
    lateinit var dir: Path


    /** Answers with one fixed list of candidates and keeps the prompts it was sent. */
    private class Candidates(private val songs: JSONArray) : MusicAiTransport {
        /**
         * Each call appends the serialized messages, so prompts.single() in a test asserts that
         * recommend reached the model exactly once.
         */
        val prompts = mutableListOf<String>()
        /**
         * Ignores the connection, tools and token limit and returns the whole candidate array as
         * the assistant's text, with fixed usage counts.
         */
        override suspend fun complete(connection: AiConnection, messages: JSONArray, tools: JSONArray?, maxTokens: Int): AiReply {
            prompts += messages.toString()
            return AiReply(JSONObject().put("role", "assistant").put("content", songs.toString()), AssistantUsage(10, 0, 10))
        }
    }

    /**
     * Shared fixture with a file path; tests that must not touch a file copy it with sourceUri set
     * to null.
     */
    private val qingtian = Track("t1", "晴天", "周杰伦", "叶惠美", "4:29", 1, sourceUri = "/music/qingtian.mp3")

    /**
     * The default model returns no candidates, which suits tests that never ask for
     * recommendations.
     */
    private fun assistant(library: MusicLibraryAccess, model: MusicAiTransport = Candidates(JSONArray())) =
        JvmMusicAssistant(MusicJsonStore(dir.resolve("assistant")), dir.resolve("music"), library, client = model)

    /** An assistant with AI-chosen daily recommendations on, asking [model] for candidates. */
    private suspend fun aiRecommender(library: MusicLibraryAccess, model: MusicAiTransport) = assistant(library, model).apply {
        // Turns on recommendations in Ai mode with the single connection as the assistant
        // provider, so recommend(force = true) sends its prompt through the stub.
        saveSettings(MusicFeatureSettings(
            connections = listOf(AiConnection(AiProvider.DeepSeek, "https://ai.test/v1", "test-model", "sk-key")),
            assistantProvider = AiProvider.DeepSeek, recommendationsEnabled = true, recommendationMode = RecommendationMode.Ai,
        ))
    }

    @Test
    fun likeCommentAndUndoAreKeptPerSongAndFeedTheNextBatch() = runBlocking {
        // This track is never added to the library, yet a vote can still be stored for it.
        val disliked = Track("t2", "Back In Black", "AC/DC", "Back In Black", "4:15", 2)
        // The first candidate matches the library track exactly; the second differs from the
        // disliked song only in case and punctuation.
        val model = Candidates(JSONArray().put(JSONObject().put("title", "晴天").put("artist", "周杰伦"))
            .put(JSONObject().put("title", "back in black").put("artist", "ac dc")))
        val assistant = aiRecommender(InMemoryLibrary(listOf(qingtian)), model)

        assistant.setRecommendationVote(qingtian, RecommendationVote.Like)
        assistant.saveRecommendationComment(qingtian, "  喜欢轻快的旋律  ")
        assistant.setRecommendationVote(disliked, RecommendationVote.Dislike)
        // The same song under another id shares the feedback; the comment is trimmed.
        val feedback = assistant.feedbackFor(qingtian.copy(id = "other"))!!
        assertEquals(RecommendationVote.Like to "喜欢轻快的旋律", feedback.vote to feedback.comment)

        // Both candidates are ruled out: one is in the library, the other was voted down under a
        // spelling that normalizes to the same song. The old batch stays and the step fails.
        val failure = assertFailsWith<IllegalStateException> { assistant.recommend(force = true) }
        assertTrue("没有符合条件的新候选" in failure.message!!)
        // The feedback reaches the prompt even though every candidate is later rejected: both the
        // comment text and the vote name appear.
        assertTrue("喜欢轻快的旋律" in model.prompts.single() && "Dislike" in model.prompts.single())
        // The failed run is recorded as a root task in the state, found by its title.
        val root = assistant.state.value.tasks.single { it.title == "生成每日推荐" }
        assertEquals("生成每日推荐" to MusicTaskOutcome.Failed, root.title to root.outcome)

        // Undo: a neutral vote with a blank comment removes the record.
        assistant.setRecommendationVote(qingtian, RecommendationVote.Neutral)
        assistant.saveRecommendationComment(qingtian, "")
        assertNull(assistant.feedbackFor(qingtian))
        // The one record left is the dislike of the other song, which the undo does not touch.
        assertEquals(1, assistant.state.value.recommendationFeedback.size)
    }

    @Test
    fun aDislikeRemovesTheSongAndItsReasonIsSentWithTheNextBatch() = runBlocking {
        // The only candidate is the very song about to be disliked.
        val model = Candidates(JSONArray().put(JSONObject().put("title", "晴天").put("artist", "周杰伦")))
        // A track with no file of its own, so the in-memory delete has nothing to remove.
        val track = qingtian.copy(sourceUri = null)
        val library = InMemoryLibrary(listOf(track), listOf(Playlist("p1", "我的", "", listOf(track), 1)))
        val assistant = aiRecommender(library, model)

        // Disliking removes the track from the library and from every playlist that held it; the
        // reason is saved as a separate call afterwards.
        assistant.dislike(track)
        assistant.recordDislikeReason(track, "太吵")
        assertTrue(library.tracks.isEmpty() && library.playlists.single().tracks.isEmpty())
        val feedback = assistant.feedbackFor(track)!!
        assertEquals(RecommendationVote.Dislike to "太吵", feedback.vote to feedback.comment)
        // The song is no longer in the library, yet the disliked candidate is still ruled out.
        assertFailsWith<IllegalStateException> { assistant.recommend(force = true) }
        // The saved reason is sent with the next batch's prompt.
        assertTrue("太吵" in model.prompts.single())
    }

    @Test
    fun theHistoryEditorsForbidButtonKeepsADislikeItAlreadyHolds() = runBlocking {
        val assistant = assistant(InMemoryLibrary(listOf(qingtian)))
        assistant.setRecommendationVote(qingtian, RecommendationVote.Dislike)
        // SupervisorJob keeps one failing child from cancelling the others; the finally block
        // cancels the scope whatever the outcome.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val services = DesktopPlatformServices(dir.resolve("data"))
        try {
            // With a vote held, the second button reads 禁止推荐.
            RecommendationFeedbackCoordinator.submit(MusicFeatureController(services, scope), assistant, qingtian, assistant.feedbackFor(qingtian), direction = 1)
            // Submit launches its work in the scope, so the test waits for all of that scope's
            // children before reading the vote.
            scope.coroutineContext.job.children.toList().joinAll()
            assertEquals(RecommendationVote.Dislike, assistant.feedbackFor(qingtian)?.vote)
        } finally {
            scope.cancel()
            // Closes the platform services opened on the temporary data directory.
            services.close()
        }
    }

    @Test
    fun commentsWeighCandidatesAndANegatedTagCountsAgainst() {
        val feedback = listOf(
            RecommendationFeedback("晴天", "周杰伦", vote = RecommendationVote.Like, comment = "喜欢钢琴，不喜欢摇滚", updatedAt = 2),
            RecommendationFeedback("Song", "Loud Band", vote = RecommendationVote.Dislike, updatedAt = 1),
        )
        // The negated phrase yields -1 for its tag and the plain phrase +1, from a single comment.
        assertEquals(mapOf("钢琴" to 1, "摇滚" to -1), RecommendationFeedbackPolicy.commentSignals(feedback.first().comment))
        val liked = RecommendationFeedbackPolicy.score(SongRequest("稻香", "周杰伦", "钢琴版"), feedback)
        val rock = RecommendationFeedbackPolicy.score(SongRequest("Anthem", "Loud Band", "摇滚"), feedback)
        // The expectations fix the policy's weights, written as two parts per sum; changing
        // RecommendationFeedbackPolicy's weights means updating these numbers.
        assertEquals(3 + 3, liked)
        assertEquals(-4 - 3, rock)
        // With an empty library, seeds come from the liked song's artist and the positive tag; the
        // negated tag is left out.
        assertEquals(listOf("周杰伦", "钢琴"), RecommendationFeedbackPolicy.seeds(emptyList(), feedback))
    }

    @Test
    fun failedStepsAreGroupedAndOnlyFreeOnesRetriedTogether() = runBlocking {
        val assistant = assistant(InMemoryLibrary(listOf(qingtian)))
        // Opened on the same store directory as the assistant, so its entries appear in the
        // assistant's task list.
        val journal = MusicTaskJournal(MusicJsonStore(dir.resolve("assistant")))
        val root = journal.begin("导入歌单")
        val song = journal.begin("晴天", "song", parentId = root)
        // The source step sits under the song step, which sits under the root; the lyrics step
        // hangs directly from the root.
        val source = journal.begin("晴天 · 歌源", "source", parentId = song)
        val lyrics = journal.begin("AI 歌词", "syncLyrics", qingtian.id, parentId = root)
        journal.update(song, outcome = MusicTaskOutcome.Completed)
        journal.update(source, outcome = MusicTaskOutcome.Failed, message = "歌源超时")
        journal.update(lyrics, outcome = MusicTaskOutcome.Failed, message = "本月语音额度已用完")
        journal.update(root, outcome = MusicTaskOutcome.Failed)

        // Reading settings on a fresh start marks whatever was left running; here nothing is.
        assistant.settings()
        val group = groupMusicTasks(assistant.state.value.tasks).single()
        assertEquals(root, group.root.id)
        // The source step failed, but the song above it completed through another way.
        assertEquals(listOf(lyrics), group.failures.map { it.id })

        // A syncLyrics step is refused for retry, and the message names the paid-lyrics reason.
        val refused = assertFailsWith<IllegalArgumentException> { assistant.retryFailedTasks(listOf(lyrics)) }
        assertTrue("收费歌词" in refused.message!!)
        // An empty list is rejected, and the message states the allowed count range.
        val none = assertFailsWith<IllegalArgumentException> { assistant.retryFailedTasks(emptyList()) }
        assertTrue("1–100" in none.message!!)
    }

    @Test
    fun aStepLeftRunningAtQuitIsShownInterrupted() = runBlocking {
        val journal = MusicTaskJournal(MusicJsonStore(dir.resolve("assistant")))
        // Begun and never updated, as if the program quit mid-step.
        val step = journal.begin("下载每日推荐", "song")

        val assistant = assistant(InMemoryLibrary(emptyList()))
        // The assistant is created after the journal write; reading settings marks the leftover
        // step Interrupted and retryable.
        assistant.settings()

        val entry = assistant.state.value.tasks.single { it.id == step }
        assertEquals(MusicTaskOutcome.Interrupted, entry.outcome)
        assertTrue(entry.retryable && "未完成" in entry.message)
    }
}
