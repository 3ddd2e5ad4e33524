/*
 * Builds a callback that asks the platform services to cancel an import.
 */
package com.velvonor.player

import com.velvonor.player.platform.PlatformServices

fun cancelImportAction(services: PlatformServices): () -> Unit =
    { services.cancelImport() }
