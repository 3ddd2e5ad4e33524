/*
 * Carries one sync outcome: success flag, message, counts, an optional exported package and
 * cancellation.
 */
package com.velvonor.player.model

data class SyncReport(
    val success: Boolean,
    val message: String,
    val trackCount: Int = 0,
    val playlistCount: Int = 0,
    val exportedPackage: ExportedPackage? = null,
    val cancelled: Boolean = false,
)
