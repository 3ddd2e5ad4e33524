/*
 * Keeps assistant token counts in three separate categories, each defaulting to zero.
 */
package com.velvonor.player.model

data class AssistantUsage(
    val inputTokens: Long = 0L,
    val cachedTokens: Long = 0L,
    val outputTokens: Long = 0L
) {
    /**
     * Adds input and output only and leaves cachedTokens out, so (100, 40, 20) totals 120.
     */
    val total: Long get() = inputTokens + outputTokens
}
