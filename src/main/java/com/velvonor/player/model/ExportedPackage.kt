/*
 * Describes where an exported package was written, with an optional label and URI.
 */
package com.velvonor.player.model

data class ExportedPackage(
    val fileName: String,
    val directory: String,
    val openLocationLabel: String? = null,
    val locationUri: String? = null
)
