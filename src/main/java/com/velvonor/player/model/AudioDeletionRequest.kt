/*
 * Groups a set of tracks for deletion under one id, together with a session id and a creation
 * time.
 */
package com.velvonor.player.model

data class AudioDeletionRequest(
    val id: String,
    val tracks: List<Track>,
    val sessionId: String,
    val createdAt: Long
)
