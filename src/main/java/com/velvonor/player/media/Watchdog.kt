package com.velvonor.player.media

import java.net.HttpURLConnection
import kotlinx.coroutines.awaitCancellation

// Suspends until cancelled, then disconnects the connection to abort a blocking request
internal suspend fun watchdog(http: HttpURLConnection): Nothing = try {
    awaitCancellation()
} finally {
    // Runs only on cancellation, since awaitCancellation never returns normally.
    http.disconnect()
}
