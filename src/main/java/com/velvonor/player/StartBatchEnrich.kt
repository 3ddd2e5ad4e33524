package com.velvonor.player

/**
 * Does nothing and returns Unit; callers may suspend on it freely.
 */
private suspend fun startBatchEnrich() = Unit
