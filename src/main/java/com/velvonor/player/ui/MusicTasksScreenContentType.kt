package com.velvonor.player.ui

/**
 * Always returns null, whatever key it is given.
 */
private val MusicTasksScreenContentType: (Any?) -> Void? =
    { null }
