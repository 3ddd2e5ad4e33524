/*
 * Converts tutorial progress to a JSON string and back. Encoding writes every field as it stands.
 * Decoding checks input against TutorialCatalog: it falls back to default progress for null,
 * blank, oversized or unparseable input, keeps only catalog chapters and step ids, and clamps
 * saved indices into range.
 */
package com.velvonor.player.features

import com.velvonor.player.tutorial.ChapterProgress
import com.velvonor.player.tutorial.TutorialCatalog
import com.velvonor.player.tutorial.TutorialProgress
import com.velvonor.player.tutorial.TutorialStep
import org.json.JSONArray
import org.json.JSONObject

object TutorialProgressCodec {
    const val KEY = "tutorial.progress.v1"

    fun encode(progress: TutorialProgress): String {
        val root = JSONObject().apply {
            put("welcomeDismissed", progress.welcomeDismissed)
            put("quickPage", progress.quickPage)
            put("quickCompleted", progress.quickCompleted)
            put("chapters", JSONObject().apply {
                progress.chapters.forEach { (id, value) ->
                    put(id, JSONObject().apply {
                        put("nextStep", value.nextStep)
                        // Sorting makes the output identical for equal sets, whatever their
                        // iteration order.
                        put("completed", JSONArray(value.completed.sorted()))
                        put("skipped", JSONArray(value.skipped.sorted()))
                    })
                }
            })
        }
        return root.toString()
    }

    fun decode(raw: String?): TutorialProgress {
        // Input longer than 65,536 characters is never parsed and yields defaults.
        if (raw.isNullOrBlank() || raw.length > 65_536) return TutorialProgress()
        // Any exception from malformed JSON or clamping turns into default progress rather than
        // reaching the caller.
        return runCatching { decodeValid(raw) }.getOrElse { TutorialProgress() }
    }

    private fun decodeValid(raw: String): TutorialProgress {
        val root = JSONObject(raw)
        val saved = root.optJSONObject("chapters")
        // Iterating the catalog rather than the saved keys drops removed chapters and leaves
        // chapters without a saved entry out of the map.
        val chapters = TutorialCatalog.chapters.mapNotNull { chapter ->
            val item = saved?.optJSONObject(chapter.id) ?: return@mapNotNull null
            val validIds = chapter.steps.map(TutorialStep::id).toSet()
            // Only step ids that still exist in the catalog are kept.
            fun strings(key: String) = item.optJSONArray(key)
                ?.let { array -> (0 until array.length()).mapNotNull { array.optString(it).takeIf(validIds::contains) } }
                ?.toSet().orEmpty()
            val completed = strings("completed")
            chapter.id to ChapterProgress(
                nextStep = item.optInt("nextStep").coerceIn(0, chapter.steps.size),
                completed = completed,
                skipped = strings("skipped") - completed,
            )
        }.toMap()
        return TutorialProgress(
            welcomeDismissed = root.optBoolean("welcomeDismissed"),
            quickPage = root.optInt("quickPage").coerceIn(TutorialCatalog.quick.indices),
            quickCompleted = root.optBoolean("quickCompleted"),
            chapters = chapters,
        )
    }
}
