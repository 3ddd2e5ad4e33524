/*
 * Keeps a bounded journal of background music tasks as a "tasks" JSON array inside the document
 * held by MusicJsonStore. begin appends a Running entry and returns its generated id, which
 * callers pass to update to record progress, an outcome or a message. interrupted turns every
 * entry still marked Running into Interrupted, record returns one raw entry, and entries parses
 * the array into MusicTaskEntry values. Every write goes through store.update and every read
 * through store.read.
 */
package com.velvonor.player.features

import com.velvonor.player.model.ImportProgress
import com.velvonor.player.model.MusicTaskEntry
import com.velvonor.player.model.MusicTaskOutcome
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class MusicTaskJournal(private val store: MusicJsonStore) {
    fun begin(
        title: String,
        kind: String = "",
        trackId: String = "",
        payload: JSONObject = JSONObject(),
        parentId: String = "",
    ): String {
        val id = UUID.randomUUID().toString()
        store.update { root ->
            val existing = root.optJSONArray("tasks") ?: JSONArray()
            val tasks = (0 until existing.length()).map(existing::getJSONObject)
            // The parent chain is always kept, whatever the size limit drops.
            val related = buildSet {
                var ancestor = parentId
                // Walks up from parentId through each found task's parentId. add returns false for
                // an id already seen, so a cycle ends the loop, and an id with no matching task
                // yields an empty parent and stops it too.
                while (ancestor.isNotBlank() && add(ancestor)) {
                    ancestor = tasks.firstOrNull { it.optString("id") == ancestor }
                        ?.optString("parentId")
                        .orEmpty()
                }
            }
            val pinned = tasks.filter { it.optString("id") in related }
            val rolling = tasks.filterNot { it.optString("id") in related }
                .takeLast((99 - pinned.size).coerceAtLeast(0))
            root.put(
                "tasks",
                JSONArray(
                    (pinned + rolling).sortedBy { it.optLong("createdAt") } + JSONObject()
                        .put("id", id)
                        .put("title", title)
                        .put("kind", kind)
                        .put("trackId", trackId)
                        .put("payload", payload)
                        .put("parentId", parentId)
                        .put("outcome", "Running")
                        .put("createdAt", System.currentTimeMillis()),
                ),
            )
        }
        return id
    }

    fun update(
        id: String,
        progress: ImportProgress? = null,
        outcome: MusicTaskOutcome? = null,
        message: String? = null,
    ) {
        store.update { root ->
            val tasks = root.optJSONArray("tasks") ?: return@update
            val task = (0 until tasks.length()).map(tasks::getJSONObject)
                .firstOrNull { it.optString("id") == id } ?: return@update
            progress?.let {
                task.put("stage", it.stage)
                    .put("fileName", it.fileName)
                    .put("completed", it.completed)
                    .put("total", it.total)
                    .put("fraction", it.fraction)
                    .put("detail", it.detail)
            }
            // Stored as the enum name, which entries matches back by name.
            outcome?.let { task.put("outcome", it.name) }
            message?.let { task.put("message", it.take(1_500)) }
        }
    }

    fun interrupted() {
        store.update { root ->
            val tasks = root.optJSONArray("tasks") ?: return@update
            (0 until tasks.length()).map(tasks::getJSONObject)
                .filter { it.optString("outcome") == "Running" }
                .forEach {
                    // Any entry still Running gets the Interrupted outcome and the fixed
                    // JOURNAL_INTERRUPTED text, replacing any earlier message.
                    it.put("outcome", "Interrupted")
                        .put("message", JOURNAL_INTERRUPTED)
                }
        }
    }

    /**
     * Returns the raw stored object for the first entry with this id, or null when there is no
     * array or no match.
     */
    fun record(id: String): JSONObject? =
        store.read().optJSONArray("tasks")?.let { tasks ->
            (0 until tasks.length()).map(tasks::getJSONObject).firstOrNull { it.optString("id") == id }
        }

    fun entries(): List<MusicTaskEntry> {
        val tasks = store.read().optJSONArray("tasks") ?: return emptyList()
        return (0 until tasks.length()).mapNotNull { index ->
            runCatching {
                val item = tasks.getJSONObject(index)
                val taskId = item.getString("id")
                val title = item.getString("title")
                val kind = item.optString("kind")
                val trackId = item.optString("trackId")
                // An outcome name matching no enum entry, including an empty one, reads as
                // Interrupted.
                val outcome = MusicTaskOutcome.entries.firstOrNull {
                    it.name == item.optString("outcome")
                } ?: MusicTaskOutcome.Interrupted
                // stage falls back to the title when none was stored, and retryable holds only for
                // the listed kinds.
                MusicTaskEntry(
                    id = taskId,
                    title = title,
                    kind = kind,
                    trackId = trackId,
                    outcome = outcome,
                    progress = ImportProgress(
                        stage = item.optString("stage", item.getString("title")),
                        fileName = item.optString("fileName"),
                        completed = item.optInt("completed"),
                        total = item.optInt("total"),
                        fraction = if (item.has("fraction") && !item.isNull("fraction")) {
                            // fraction stays null when the key is absent or holds JSON null, so a
                            // missing fraction is kept apart from 0.
                            item.optDouble("fraction").toFloat()
                        } else {
                            null
                        },
                        detail = item.optString("detail"),
                    ),
                    message = item.optString("message"),
                    createdAt = item.optLong("createdAt"),
                    retryable = item.optString("kind") in setOf(
                        "video", "cover", "lyrics", "syncLyrics", "source", "song",
                    ),
                    parentId = item.optString("parentId"),
                )
            }.getOrNull()
        }
    }

    private companion object {
        const val JOURNAL_INTERRUPTED = "应用退出前此步骤未完成；已入库音频保留。"
    }
}
