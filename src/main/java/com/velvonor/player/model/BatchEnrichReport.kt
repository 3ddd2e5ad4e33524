/*
 * Holds counts of processed and enriched items and AI calls, the updated tracks and a message.
 */
package com.velvonor.player.model

data class BatchEnrichReport(
    val totalProcessed: Int,
    val coversEnriched: Int,
    val lyricsEnriched: Int,
    val metadataEnriched: Int,
    val aiCallsCount: Int,
    val updatedTracks: List<Track>,
    val message: String
)
