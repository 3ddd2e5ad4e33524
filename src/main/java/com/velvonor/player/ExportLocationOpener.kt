/*
 * A callable wrapper that forwards a URI to the platform's export-location opener.
 */
package com.velvonor.player

import com.velvonor.player.platform.PlatformServices

class ExportLocationOpener internal constructor(
    private val services: PlatformServices
) {
    suspend operator fun invoke(uri: String): Boolean = services.openExportLocation(uri)
}
