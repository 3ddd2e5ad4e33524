package com.velvonor.player.features

import com.velvonor.player.media.BilibiliLoginService
import com.velvonor.player.model.BiliQrPollResult
import com.velvonor.player.model.BiliQrSession
import com.velvonor.player.model.ImportProgress
import com.velvonor.player.model.MusicAssistantState
import com.velvonor.player.model.MusicFeatureSettings
import com.velvonor.player.model.MusicTaskOutcome
import com.velvonor.player.model.MusicTaskStatus
import com.velvonor.player.platform.MusicAssistantServices
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class JvmMusicAssistant(
    internal val store: MusicJsonStore,
    private val decrypt: (String) -> String?,
    private val biliLogin: BilibiliLoginService,
    private val mutex: Mutex,
    internal val mutableState: MutableStateFlow<MusicAssistantState>,
    private val job: AtomicReference<Job?>,
    @Volatile internal var cachedSettings: MusicFeatureSettings?,
) : MusicAssistantServices {
    internal val journal = MusicTaskJournal(store)
    private val activeStep = ThreadLocal<ActiveStep>()

    // Records the step in the task journal; nested steps keep the root id of the outermost step.
    private suspend fun <T> step(
        title: String,
        kind: String = "",
        trackId: String = "",
        payload: JSONObject = JSONObject(),
        block: suspend () -> T,
    ): T {
        val parent = activeStep.get()
        val id = journal.begin(title, kind, trackId, payload, parent?.id.orEmpty())
        // The parent and root ids travel in a ThreadLocal context element, so they survive
        // dispatcher switches inside the block; a step with no parent uses its own id as root.
        return withContext(activeStep.asContextElement(ActiveStep(id, parent?.rootId ?: id))) {
            restoreState()
            status(ImportProgress(title))
            try {
                block().also { journal.update(id, outcome = MusicTaskOutcome.Completed, message = "处理完成") }
            } catch (error: TimeoutCancellationException) {
                val message = "此步骤处理超时，可稍后重试"
                journal.update(id, outcome = MusicTaskOutcome.Failed, message = message)
                throw IllegalStateException(message, error)
            } catch (error: CancellationException) {
                journal.update(id, outcome = MusicTaskOutcome.Cancelled, message = "已取消；已入库音频保留")
                throw error
            } catch (error: Exception) {
                val message = error.message ?: "处理失败"
                journal.update(id, outcome = MusicTaskOutcome.Failed, message = message)
                throw error
            } finally {
                restoreState()
            }
        }
    }

    internal fun message(role: String, text: String, model: String? = null) {
        val now = System.currentTimeMillis()
        store.update { root ->
            root.optJSONArray("messages")?.put(JSONObject().put("id", "message-${UUID.randomUUID()}").put("role", role).put("text", text).put("model", model).put("createdAt", now))
        }
        restoreState()
    }

    private suspend fun <T> editSession(action: () -> T): T = withContext(Dispatchers.IO) {
        // tryLock fails at once instead of waiting, so session edits are refused while a task
        // holds the same mutex rather than queued behind it.
        if (!mutex.tryLock()) throw IllegalStateException("音乐任务正在运行，请等待完成或取消后再切换对话")
        try {
            action()
        } finally {
            mutex.unlock()
        }
    }

    override suspend fun createSession(title: String): String = editSession {
        mutableState.value = mutableState.value.copy(selectedTrackIds = null, playingTrackId = "")
        val id = "session-${UUID.randomUUID()}"
        val now = System.currentTimeMillis()
        store.update { root ->
            root.optJSONArray("sessions")?.put(JSONObject().put("id", id).put("title", title).put("preview", "").put("createdAt", now).put("updatedAt", now))
            root.optJSONObject("state")?.put("currentSessionId", id)
            root.put("messages", JSONArray())
        }
        restoreState()
        id
    }

    override suspend fun switchSession(sessionId: String) = editSession {
        mutableState.value = mutableState.value.copy(selectedTrackIds = null, playingTrackId = "")
        store.update { root ->
            root.optJSONObject("state")?.put("currentSessionId", sessionId)
            val sessions = root.getJSONArray("sessions")
            val messages = JSONArray()
            // Only messages whose sessionId matches are kept; a message without sessionId makes
            // getString throw and aborts the whole update.
            for (index in 0 until root.getJSONArray("messages").length()) root.getJSONArray("messages").getJSONObject(index).let { if (it.getString("sessionId") == sessionId) messages.put(it) }
            root.put("messages", messages)
            for (index in 0 until sessions.length()) if (!sessions.isNull(index)) sessions.getJSONObject(index).let { json ->
                if (json.getString("id") == sessionId) for (key in setOf(
                    "draft", "pendingPlaylistName", "pendingSearchQuery", "pendingQueryPlan", "pendingDepthDecision",
                ))
                    // Each pending key is removed if it holds JSON null, otherwise set to null,
                    // which in org.json also removes it; either way the key is gone after
                    // switching.
                    if (json.isNull(key)) json.remove(key) else json.put(key, null)
            }
        }
        restoreState()
    }

    override suspend fun deleteSession(sessionId: String) = editSession {
        mutableState.value = mutableState.value.copy(selectedTrackIds = null, playingTrackId = "")
        store.update { root ->
            root.optJSONArray("tracks")?.let { tracks -> for (i in tracks.length() - 1 downTo 0) if (!tracks.isNull(i)) { val json = tracks.getJSONObject(i); if (json.optString("importSessionId") == sessionId && json.optString("playlistIds").isBlank()) tracks.remove(i) } }
            root.optJSONArray("messages")?.let { messages -> for (i in messages.length() - 1 downTo 0) if (!messages.isNull(i) && messages.getJSONObject(i).optString("sessionId") == sessionId) messages.remove(i) }
            root.optJSONArray("tasks")?.let { tasks -> for (i in tasks.length() - 1 downTo 0) if (!tasks.isNull(i) && tasks.getJSONObject(i).optString("sessionId") == sessionId) tasks.remove(i) }
            root.optJSONArray("sessions")?.let { sessions -> for (i in sessions.length() - 1 downTo 0) if (!sessions.isNull(i) && sessions.getJSONObject(i).getString("id") == sessionId) sessions.remove(i) }
            val current = root.optJSONObject("state")?.optString("currentSessionId").orEmpty()
            // When the current session is deleted, the first remaining session becomes current;
            // with none left the id is null, which org.json treats as removing the key.
            if (current == sessionId) root.optJSONObject("state")?.put("currentSessionId", root.optJSONArray("sessions")?.optJSONObject(0)?.optString("id"))
        }
        restoreState()
    }

    override suspend fun clearCurrentSession() = editSession {
        mutableState.value = mutableState.value.copy(selectedTrackIds = null, playingTrackId = "")
        // Read after the copy above, which leaves currentSessionId unchanged, so this is still the
        // session being cleared.
        val sessionId = mutableState.value.currentSessionId
        store.update { root ->
            root.optJSONArray("tracks")?.let { tracks ->
                for (i in tracks.length() - 1 downTo 0) if (!tracks.isNull(i)) { val json = tracks.getJSONObject(i); if (json.optString("importSessionId") == sessionId && json.optString("playlistIds").isBlank()) tracks.remove(i) }
            }
            root.optJSONArray("messages")?.let { messages -> for (i in messages.length() - 1 downTo 0) if (!messages.isNull(i) && messages.getJSONObject(i).optString("sessionId") == sessionId) messages.remove(i) }
            // The session entry itself is kept; only its preview and pending fields are reset.
            root.optJSONArray("sessions")?.let { sessions -> for (i in 0 until sessions.length()) if (!sessions.isNull(i)) sessions.getJSONObject(i).let { json ->
                if (json.getString("id") == sessionId) { json.put("preview", ""); for (k in setOf("draft", "pendingPlaylistName", "pendingSearchQuery", "pendingQueryPlan", "pendingDepthDecision")) if (json.isNull(k)) json.remove(k) else json.put(k, null) }
            } }
        }
        restoreState()
    }

    /**
     * Runs on the IO dispatcher and shares the mutex with session edits, so at most one task or
     * edit runs at a time; a second call fails immediately.
     */
    private suspend fun <T> task(title: String, block: suspend () -> T): T = withContext(Dispatchers.IO) {
        if (!mutex.tryLock()) throw IllegalStateException("已有音乐任务正在运行，请等待或取消")
        // Stores this coroutine's Job so cancel() can stop it from another thread.
        job.set(currentCoroutineContext()[Job])
        status(ImportProgress(title))
        try {
            // Settings are decoded once per task, with decrypt, before the root step runs.
            cachedSettings = MusicFeatureCodec.settings(store.read().optJSONObject("settings"), decrypt)
            step(title, block = block).also {
                mutableState.value = mutableState.value.copy(status = MusicTaskStatus(false, null, "处理完成"))
            }
        } catch (error: CancellationException) {
            mutableState.value = mutableState.value.copy(status = MusicTaskStatus(false, null, "已取消；已入库的歌曲保留"))
            throw error
        } catch (error: Exception) {
            val message = error.message ?: "任务失败"
            mutableState.value = mutableState.value.copy(status = MusicTaskStatus(false, null, message))
            throw error
        } finally {
            // Clearing the job before unlocking means cancel() after completion has no target and
            // cannot hit the next task.
            job.set(null)
            mutex.unlock()
        }
    }

    /**
     * No-op when no task is running.
     */
    override fun cancel() { job.get()?.cancel() }
    override suspend fun createBilibiliQrSession(): BiliQrSession = biliLogin.createQrSession()

    override suspend fun pollBilibiliQrStatus(qrcodeKey: String): BiliQrPollResult = biliLogin.pollQrStatus(qrcodeKey)

    private class ActiveStep(val id: String, val rootId: String)
}
