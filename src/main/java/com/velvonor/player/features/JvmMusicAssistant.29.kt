package com.velvonor.player.features

import com.velvonor.player.ai.AiReply
import com.velvonor.player.model.AssistantMessage
import com.velvonor.player.model.AssistantSession
import com.velvonor.player.model.MediaOrigin
import com.velvonor.player.model.MusicAssistantState
import com.velvonor.player.model.RecommendationFeedback
import com.velvonor.player.model.RecommendationHistoryItem
import com.velvonor.player.model.RecommendationVote
import com.velvonor.player.model.Track
import com.velvonor.player.platform.MusicAssistantServices
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

class JvmMusicAssistant : MusicAssistantServices {
    private val mutableState: MutableStateFlow<MusicAssistantState>

    private fun isEvicted(owned: JSONObject, id: String): Boolean =
        owned.optJSONObject(id)?.optBoolean("evicted") ?: false

    private fun readHistoryItem(details: JSONObject, id: String): RecommendationHistoryItem? =
        details.optJSONObject(id)?.let {
            RecommendationHistoryItem(
                it.optString("title"),
                it.optString("artist"),
                it.optString("album"),
                it.optLong("at"),
            )
        }

    private fun hasTitleAndArtist(item: RecommendationHistoryItem): Boolean =
        item.title.isNotBlank() && item.artist.isNotBlank()

    // Appends a message to the current session (at most 30 sessions, 50 messages each) and
    // mirrors the session's last 40 messages into the flat "messages" list.
    private fun writeMessage(role: String, text: String, model: String?, now: Long, j: JSONObject) {
        val rootState = mutableState.value
        // A blank current id falls back to "session-1", which is also written back as the current
        // id.
        val currentId = rootState.currentSessionId.ifBlank { "session-1" }
        val existingSessions = rootState.sessions.toMutableList()
        val sessionIndex = existingSessions.indexOfFirst { it.id == currentId }
        val msg = AssistantMessage(role, text.take(16000), model)
        val updatedSession = if (sessionIndex >= 0) {
            val s = existingSessions[sessionIndex]
            // Only a session still bearing one of the two default titles is renamed, and only by a
            // non-blank user message, so an assistant reply or a later message never overwrites a
            // title.
            val newTitle = if ((s.title == "\u65b0\u5bf9\u8bdd" || s.title == "\u5bf9\u8bdd") &&
                role == "user" && text.isNotBlank()
            ) {
                // The title is cut to 20 chars before trimming, so it may end up shorter; newlines
                // become spaces to keep it on one line.
                text.take(20).trim().replace("\n", " ")
            } else {
                s.title
            }
            // Keeping the last 49 before appending holds a session at 50 messages, so the oldest
            // message drops once the session is full.
            s.copy(title = newTitle, updatedAt = now, messages = s.messages.takeLast(49) + msg)
        } else {
            AssistantSession(
                currentId,
                if (role == "user" && text.isNotBlank()) {
                    text.take(20).trim().replace("\n", " ")
                } else {
                    "\u65b0\u5bf9\u8bdd"
                },
                now,
                now,
                listOf(msg),
            )
        }
        if (sessionIndex >= 0) {
            existingSessions[sessionIndex] = updatedSession
        } else {
            // A new session goes to the front, and taking 30 afterwards drops the oldest at the
            // end of the list.
            existingSessions.add(0, updatedSession)
        }
        val cappedSessions = existingSessions.take(30)
        val sessionsArray = JSONArray()
        cappedSessions.forEach { s ->
            val sObj = JSONObject().put("id", s.id).put("title", s.title)
                .put("createdAt", s.createdAt).put("updatedAt", s.updatedAt)
            val mArray = JSONArray()
            s.messages.forEach { m ->
                val mObj = JSONObject().put("role", m.role).put("content", m.content)
                if (m.model != null) {
                    mObj.put("model", m.model)
                }
                mArray.put(mObj)
            }
            sObj.put("messages", mArray)
            sessionsArray.put(sObj)
        }
        j.put("sessions", sessionsArray)
        j.put("currentSessionId", currentId)
        val legacyArray = JSONArray()
        // The flat "messages" list holds only the current session's last 40 of at most 50
        // messages.
        updatedSession.messages.takeLast(40).forEach { m ->
            val mObj = JSONObject().put("role", m.role).put("content", m.content)
            if (m.model != null) {
                mObj.put("model", m.model)
            }
            legacyArray.put(mObj)
        }
        j.put("messages", legacyArray)
    }

    private fun writeNewSession(id: String, title: String, now: Long, j: JSONObject) {
        val rootState = mutableState.value
        val newSession = AssistantSession(id, title, now, now, emptyList())
        // Any session already using this id is removed before the new one goes in front, and 29
        // others plus the new one keep the 30-session cap.
        val sessions = listOf(newSession) + rootState.sessions.filterNot { it.id == id }.take(29)
        val sessionsArray = JSONArray()
        sessions.forEach { s ->
            val sObj = JSONObject().put("id", s.id).put("title", s.title)
                .put("createdAt", s.createdAt).put("updatedAt", s.updatedAt)
            val mArray = JSONArray()
            s.messages.forEach { m ->
                val mObj = JSONObject().put("role", m.role).put("content", m.content)
                if (m.model != null) {
                    mObj.put("model", m.model)
                }
                mArray.put(mObj)
            }
            sObj.put("messages", mArray)
            sessionsArray.put(sObj)
        }
        j.put("sessions", sessionsArray)
        j.put("currentSessionId", id)
        // A new session starts with no messages, so the flat list is reset to empty.
        j.put("messages", JSONArray())
    }

    private fun writeSwitchedSession(sessionId: String, j: JSONObject) {
        j.put("currentSessionId", sessionId)
        // An unknown id still becomes current, with an empty flat message list.
        val session = mutableState.value.sessions.firstOrNull { it.id == sessionId }
        val mArray = JSONArray()
        session?.messages?.takeLast(40)?.forEach { m ->
            val mObj = JSONObject().put("role", m.role).put("content", m.content)
            if (m.model != null) {
                mObj.put("model", m.model)
            }
            mArray.put(mObj)
        }
        j.put("messages", mArray)
    }

    // Removing the last session leaves a fresh empty one in its place.
    private fun writeDeletedSession(sessionId: String, j: JSONObject) {
        val rootState = mutableState.value
        val remaining = rootState.sessions.filterNot { it.id == sessionId }
        val nextSessions = if (remaining.isEmpty()) {
            // A random id avoids clashing with ids of sessions deleted earlier.
            val id = "session-" + UUID.randomUUID()
            val now = System.currentTimeMillis()
            listOf(AssistantSession(id, "\u65b0\u5bf9\u8bdd", now, now, emptyList()))
        } else {
            remaining
        }
        // Deleting a session that is not current keeps the current id; deleting the current one
        // moves to the first remaining session, or to the fresh one.
        val nextCurrentId = if (rootState.currentSessionId == sessionId) {
            nextSessions.first().id
        } else {
            rootState.currentSessionId
        }
        val sessionsArray = JSONArray()
        nextSessions.forEach { s ->
            val sObj = JSONObject().put("id", s.id).put("title", s.title)
                .put("createdAt", s.createdAt).put("updatedAt", s.updatedAt)
            val mArray = JSONArray()
            s.messages.forEach { m ->
                val mObj = JSONObject().put("role", m.role).put("content", m.content)
                if (m.model != null) {
                    mObj.put("model", m.model)
                }
                mArray.put(mObj)
            }
            sObj.put("messages", mArray)
            sessionsArray.put(sObj)
        }
        j.put("sessions", sessionsArray)
        j.put("currentSessionId", nextCurrentId)
        val currentMessages = nextSessions.firstOrNull { it.id == nextCurrentId }?.messages ?: emptyList()
        val legacyArray = JSONArray()
        currentMessages.takeLast(40).forEach { m ->
            val mObj = JSONObject().put("role", m.role).put("content", m.content)
            if (m.model != null) {
                mObj.put("model", m.model)
            }
            legacyArray.put(mObj)
        }
        j.put("messages", legacyArray)
    }

    private fun writeClearedSession(currentId: String, j: JSONObject) {
        val rootState = mutableState.value
        // The cleared session keeps its id and creation time; only its title, update time and
        // messages reset. "currentSessionId" is left as is.
        val sessions = rootState.sessions.map {
            if (it.id == currentId) {
                it.copy(
                    title = "\u65b0\u5bf9\u8bdd",
                    updatedAt = System.currentTimeMillis(),
                    messages = emptyList(),
                )
            } else {
                it
            }
        }
        val sessionsArray = JSONArray()
        sessions.forEach { s ->
            val sObj = JSONObject().put("id", s.id).put("title", s.title)
                .put("createdAt", s.createdAt).put("updatedAt", s.updatedAt)
            val mArray = JSONArray()
            s.messages.forEach { m ->
                val mObj = JSONObject().put("role", m.role).put("content", m.content)
                if (m.model != null) {
                    mObj.put("model", m.model)
                }
                mArray.put(mObj)
            }
            sObj.put("messages", mArray)
            sessionsArray.put(sObj)
        }
        j.put("sessions", sessionsArray)
        j.put("messages", JSONArray())
    }

    private fun recordFailureWithoutUsage(usageKey: String, purpose: String, root: JSONObject) {
        // Like recordReplyUsage, this expects recordAttempt to have created the group already and
        // throws otherwise.
        val group = root.getJSONObject(usageKey).getJSONObject("byOperation").getJSONObject(purpose)
        group.put("failuresWithoutUsage", group.optLong("failuresWithoutUsage") + 1L)
    }

    private fun recordAttempt(usageKey: String, purpose: String, messages: JSONArray, root: JSONObject) {
        // Each level is created if absent, so the first attempt for a purpose builds usageKey,
        // byOperation and the group it needs.
        val u = root.optJSONObject(usageKey) ?: JSONObject()
        val groups = u.optJSONObject("byOperation") ?: JSONObject()
        val group = groups.optJSONObject(purpose) ?: JSONObject()
        group.put("attempts", group.optLong("attempts") + 1L)
            .put("maxMessageChars", maxOf(group.optLong("maxMessageChars"), messages.toString().length.toLong()))
        groups.put(purpose, group)
        u.put("byOperation", groups)
        root.put(usageKey, u)
    }

    // Adds the reply's token counts both to the overall totals and to the operation's group.
    private fun recordReplyUsage(usageKey: String, reply: AiReply, purpose: String, root: JSONObject) {
        val u = root.optJSONObject(usageKey) ?: JSONObject()
        // Totals are added onto any stored counts; a missing count reads as 0.
        u.put("input", u.optLong("input") + reply.usage.inputTokens)
            .put("cached", u.optLong("cached") + reply.usage.cachedTokens)
            .put("output", u.optLong("output") + reply.usage.outputTokens)
        // getJSONObject throws if recordAttempt has not first created this purpose's group under
        // byOperation, so each reply must follow a recorded attempt.
        val group = u.getJSONObject("byOperation").getJSONObject(purpose)
        group.put("input", group.optLong("input") + reply.usage.inputTokens)
            .put("cached", group.optLong("cached") + reply.usage.cachedTokens)
            .put("output", group.optLong("output") + reply.usage.outputTokens)
        root.put(usageKey, u)
    }

    // A missing vote or comment keeps the previously stored one; any vote other than
    // Dislike also clears the track from "dislikes".
    private fun writeFeedback(track: Track, vote: RecommendationVote?, comment: String?, root: JSONObject) {
        // Feedback is keyed by title and artist rather than track id, so the same song from two
        // sources shares one entry and one vote.
        val old = RecommendationFeedbackCodec.read(root)[RecommendationPolicy.identity(track.title, track.artist)]
        val feedback = RecommendationFeedback(
            track.title,
            track.artist,
            track.album,
            vote ?: old?.vote ?: RecommendationVote.Neutral,
            comment?.trim()?.take(500) ?: old?.comment ?: "",
            System.currentTimeMillis(),
        )
        RecommendationFeedbackCodec.write(root, feedback)
        // A null vote keeps the stored vote and leaves the dislike list untouched.
        if (vote != null && vote != RecommendationVote.Dislike) {
            root.optJSONObject("dislikes")?.remove(songKey(track.title, track.artist))
        }
    }

    private fun writeOrigin(track: Track, measured: MediaOrigin, root: JSONObject) {
        val origins = root.optJSONObject("mediaOrigins") ?: JSONObject()
        // Origins are keyed by track id, so a new measurement replaces the previous one for the
        // same track.
        root.put("mediaOrigins", origins.put(track.id, MediaOriginCodec.encode(measured)))
    }
}
