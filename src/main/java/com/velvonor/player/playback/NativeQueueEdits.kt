package com.velvonor.player.playback

internal fun <T> nativeQueueEdits(
    current: List<T>,
    desired: List<T>,
    currentIndex: Int,
    sameItem: (T, T) -> Boolean,
    sameCurrentItem: (T, T) -> Boolean = sameItem,
): List<NativeQueueEdit<T>> {
    // An out-of-range currentIndex or a playing item absent from desired yields no edits.
    val playing = current.getOrNull(currentIndex) ?: return emptyList()
    val targetIndex = desired.indexOfFirst { sameCurrentItem(it, playing) }
    if (targetIndex < 0) return emptyList()
    // Edit the tail after the playing item first, then the head, so the current index stays valid
    return buildList {
        // Example: current [A,B,C], index 1, desired [X,B,C,D] gives (2,3,[C,D]) then (0,1,[X]).
        replace(current, sameItem, currentIndex + 1, current.size, desired.drop(targetIndex + 1))
        replace(current, sameItem, 0, currentIndex, desired.take(targetIndex))
    }
}

// Adds an edit for the range unless it already matches the wanted items
private fun <T> MutableList<NativeQueueEdit<T>>.replace(
    current: List<T>,
    sameItem: (T, T) -> Boolean,
    from: Int,
    until: Int,
    items: List<T>,
) {
    // Ranges already equal under sameItem produce no edit.
    val old = current.subList(from, until)
    if (
        old.size == items.size &&
        old.indices.all { index -> sameItem(old[index], items[index]) }
    ) {
        return
    }
    add(NativeQueueEdit(from, until, items))
}
