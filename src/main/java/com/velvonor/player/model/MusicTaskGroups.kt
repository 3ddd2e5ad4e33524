package com.velvonor.player.model

/**
 * Groups are ordered newest root first by createdAt; a parentId with no matching entry makes that
 * entry a root.
 */
fun groupMusicTasks(entries: List<MusicTaskEntry>): List<MusicTaskGroup> {
    val byId = entries.associateBy(MusicTaskEntry::id)
    // Follows parent links to the topmost entry; on a cycle, falls back to the smallest visited id.
    fun root(task: MusicTaskEntry): MusicTaskEntry {
        var current = task
        val visited = mutableSetOf(current.id)
        while (true) {
            val parent = byId[current.parentId] ?: return current
            // Picking the smallest id gives every member of a cycle the same root, so they land in
            // one group.
            if (!visited.add(parent.id)) return byId.getValue(visited.minOrNull()!!)
            current = parent
        }
    }
    return entries.groupBy { root(it).id }.map { (rootId, children) ->
        MusicTaskGroup(
            root = byId.getValue(rootId),
            steps = children.filterNot { it.id == rootId }
        )
    }.sortedByDescending { it.root.createdAt }
}
