package com.velvonor.player.features

import com.velvonor.player.model.AssistantMessage
import com.velvonor.player.model.AssistantSession
import com.velvonor.player.model.AssistantUsage
import com.velvonor.player.model.ImportProgress
import com.velvonor.player.model.MusicAssistantState
import com.velvonor.player.model.MusicFeatureSettings
import com.velvonor.player.model.MusicTaskStatus
import com.velvonor.player.model.RecommendationBatch
import com.velvonor.player.sources.MusicSourceRegistry
import com.velvonor.player.platform.MusicAssistantServices
import java.time.YearMonth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject

class JvmMusicAssistant(
    internal val store: MusicJsonStore,
    private val encrypt: (String) -> String,
    internal val journal: MusicTaskJournal,
    private var sources: MusicSourceRegistry
) : MusicAssistantServices {
    internal val mutableState = MutableStateFlow(MusicAssistantState())
    @Volatile
    internal var cachedSettings: MusicFeatureSettings? = null
    internal var validatedBpms: Map<String, Int> = emptyMap()
    internal val activeStep = ThreadLocal<ActiveStep>()
    private var lastPersistedStage = ""

    override suspend fun saveSettings(settings: MusicFeatureSettings) = withContext(Dispatchers.IO) {
        store.update {
            it.put("settings", MusicFeatureCodec.encode(settings, encrypt))
            // The attempt timestamp is seeded with 0 only when absent, so saving settings never
            // resets an existing value.
            if (!it.has("recommendationLastAttemptAt")) it.put("recommendationLastAttemptAt", 0L)
        }
        // The cache is updated only after the store write returns, so a failed write leaves the
        // previous cached settings in place.
        cachedSettings = settings
        restoreState()
    }

    /** Rebuilds the assistant state from the stored JSON. */
    internal fun restoreState() {
        val root = store.read()
        // Entries in the arrays that are not JSON objects are skipped instead of failing the whole
        // restore.
        val sessions = root.optJSONArray("sessions")?.let { array ->
            (0 until array.length()).mapNotNull { index ->
                val item = array.optJSONObject(index) ?: return@mapNotNull null
                AssistantSession(
                    id = item.optString("id"),
                    title = item.optString("title", "对话"),
                    createdAt = item.optLong("createdAt"),
                    updatedAt = item.optLong("updatedAt"),
                    messages = item.optJSONArray("messages")?.let { messageArray ->
                        (0 until messageArray.length()).mapNotNull { messageIndex ->
                            val message = messageArray.optJSONObject(messageIndex) ?: return@mapNotNull null
                            AssistantMessage(
                                role = message.optString("role"),
                                content = message.optString("content"),
                                model = message.optString("model").takeIf(String::isNotBlank)
                            )
                        }
                    }.orEmpty()
                )
            }
        }.orEmpty()
        val legacyMessages = root.optJSONArray("messages")?.let { array ->
            (0 until array.length()).mapNotNull { index ->
                val item = array.optJSONObject(index) ?: return@mapNotNull null
                AssistantMessage(
                    role = item.optString("role"),
                    content = item.optString("content"),
                    model = item.optString("model").takeIf(String::isNotBlank)
                )
            }
        }.orEmpty()
        // Without stored sessions, wrap top-level messages in one session or start an empty one.
        val migratedSessions = sessions.ifEmpty {
            if (legacyMessages.isNotEmpty()) {
                val now = System.currentTimeMillis()
                listOf(AssistantSession(
                    id = "session-default",
                    title = legacyMessages.firstOrNull { it.role == "user" }?.content?.take(20)?.trim() ?: "历史对话",
                    createdAt = now,
                    updatedAt = now,
                    messages = legacyMessages
                ))
            } else {
                listOf(AssistantSession(id = "session-1", title = "新对话", createdAt = System.currentTimeMillis(), updatedAt = System.currentTimeMillis(), messages = emptyList()))
            }
        }
        // A stored current session id that matches no session falls back to the first session;
        // migratedSessions is never empty here, so first() cannot throw.
        val currentSessionId = root.optString("currentSessionId")
            .takeIf { value -> migratedSessions.any { it.id == value } }
            ?: migratedSessions.first().id
        // The top-level legacy messages are used only if the current session cannot be found.
        val messages = migratedSessions.find { it.id == currentSessionId }?.messages ?: legacyMessages
        val recommendations = root.optJSONObject("recommendations") ?: JSONObject()
        val ids = recommendations.optJSONArray("trackIds")?.let { array -> (0 until array.length()).map(array::getString) }.orEmpty()
        val reasons = recommendations.optJSONObject("reasons")?.let { map ->
            map.keys().asSequence().associateWith { map.optString(it) }
        }.orEmpty()
        // Usage and speech counters are keyed by the current year and month, so a new month reads
        // zero until something is recorded under the new key.
        val usage = root.optJSONObject("usage.${YearMonth.now()}") ?: JSONObject()
        val current = mutableState.value
        mutableState.value = current.copy(
            messages = messages,
            sessions = migratedSessions,
            currentSessionId = currentSessionId,
            screenshotDraft = ScreenshotDraftCodec.decode(root.optJSONObject("screenshotDraft")),
            recommendation = RecommendationBatch(recommendations.optLong("createdAt"), ids, reasons, recommendations.optLong("createdAt").takeIf { it > 0 }?.let { RecommendationPolicy.date(it) } ?: ""),
            usage = AssistantUsage(usage.optLong("input"), usage.optLong("cached"), usage.optLong("output")),
            tasks = journal.entries(), speechSeconds = root.optInt("speech.${YearMonth.now()}"), sources = sources.list(),
            imports = MediaOriginCodec.all(root), actions = mutableState.value.actions, validatedBpms = validatedBpms,
            historyDetails = root.optJSONObject("recommendationHistoryDetails")?.let { details ->
                details.keys().asSequence().mapNotNull { id -> historyItemFor(details, id) }.filter(::isHistoryItemValid).sortedByDescending { it.createdAt }.toList()
            }.orEmpty(),
            ownedAudioIds = root.optJSONObject("ownedAudio")?.let { owned ->
                owned.keys().asSequence().filter { isOwnedId(owned, it) }.toSet()
            }.orEmpty(),
            recommendationFeedback = RecommendationFeedbackCodec.read(root)
        )
    }

    /**
     * Progress is attributed to the step held by the calling thread, so steps running on other
     * threads do not mix their progress.
     */
    internal fun status(progress: ImportProgress) {
        val active = activeStep.get()?.id
        mutableState.value = mutableState.value.copy(current = MusicTaskStatus(true, progress), tasks = mutableState.value.tasks.map { if (it.id == active) it.copy(progress = progress) else it })
        // Journal writes happen only when the task id or stage changes, so repeated progress ticks
        // within one stage update the in-memory state but not the journal. A progress with no
        // active step on this thread is shown as current and never journaled.
        if (active != null && lastPersistedStage != "$active:${progress.stage}") {
            journal.update(active, progress)
            lastPersistedStage = "$active:${progress.stage}"
        }
    }

}
