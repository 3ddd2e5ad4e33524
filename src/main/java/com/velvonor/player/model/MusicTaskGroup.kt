/*
 * Holds one root task and its descendant steps, and works out which steps still count as retryable
 * failures. The failures getter keeps retryable steps whose outcome is Failed, Interrupted or
 * Cancelled. A source or video step is then checked further, by walking its parent chain and by
 * comparing its title with the other steps.
 */
package com.velvonor.player.model

data class MusicTaskGroup(
    val root: MusicTaskEntry,
    val steps: List<MusicTaskEntry>
) {
    // Retryable steps that ended unsuccessfully. A failed source/video step is left out when a
    // song ancestor completed or another source/video step with the same title completed.
    val failures: List<MusicTaskEntry>
        get() = steps.filter { task ->
            task.retryable &&
                task.outcome in setOf(
                    MusicTaskOutcome.Failed,
                    MusicTaskOutcome.Interrupted,
                    MusicTaskOutcome.Cancelled
                ) && if (task.kind in setOf("source", "video")) {
                    // The root is appended last, so it can be reached by the walk and wins over
                    // any step with the same id; the map is rebuilt for each source or video step
                    // checked.
                    val byId = (steps + root).associateBy { it.id }
                    val visited = mutableSetOf<String>()
                    var completedSongAncestor = false
                    var parent = byId[task.parentId]
                    // The walk stops when a parentId is not in the map, or when a parent repeats,
                    // which guards against cycles.
                    while (parent != null && visited.add(parent.id)) {
                        if (parent.kind == "song" && parent.outcome == MusicTaskOutcome.Completed) {
                            completedSongAncestor = true
                            break
                        }
                        parent = byId[parent.parentId]
                    }
                    // The title match looks only at steps, never at the root. For example, with a
                    // Failed "source" step and a Completed "video" step both titled X, the Failed
                    // one is dropped.
                    !completedSongAncestor && steps.none { other ->
                        other.id != task.id &&
                            other.kind in setOf("source", "video") &&
                            other.title == task.title &&
                            other.outcome == MusicTaskOutcome.Completed
                    }
                } else true
        }
}
