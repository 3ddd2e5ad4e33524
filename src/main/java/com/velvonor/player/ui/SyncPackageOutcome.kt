/*
 * Pairs a sync report with a flag telling whether the operation was exporting.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.SyncReport

data class SyncPackageOutcome(
    val exporting: Boolean,
    val report: SyncReport
)
