package com.velvonor.player.media

/**
 * Orders pairs by their Int key from highest to lowest; the second element is ignored, so equal
 * keys compare as equal.
 */
private class SearchDescendingComparator<T> : Comparator<Pair<Int, T>> {
    override fun compare(a: Pair<Int, T>, b: Pair<Int, T>): Int = b.first.compareTo(a.first)
}
