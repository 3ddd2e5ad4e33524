/*
 * Decides whether automatic downloads may run, answering yes at once when no unmetered network is
 * required and otherwise querying the platform on the IO dispatcher. The synchronized checkCost
 * shares checkedAt and unrestricted across all callers, so one answer is reused for 30 seconds. On
 * Linux it runs nmcli through query and parses the output with linuxUnmetered, and on Windows it
 * asks PowerShell for the cost type. Other systems get false. A command that cannot start, does
 * not finish within 3 seconds or exits non-zero leaves the answer false.
 */
package com.velvonor.player.platform

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Decides whether automatic downloads may run on the current network. Detection is exact-match
 * only: an unexpected NetworkManager field (metered `unknown`, unknown connectivity, or any doubt)
 * fails closed. The result is cached for 30 seconds; no command runs unless an unmetered network
 * is required.
 */
internal object AutomaticDownloadNetwork {
    /**
     * Milliseconds from the monotonic clock at the last check; 0 marks that no check has run yet.
     */
    private var checkedAt = 0L
    private var unrestricted = false

    suspend fun allowed(unmeteredOnly: Boolean): Boolean {
        if (!unmeteredOnly) return true
        return withContext(Dispatchers.IO) { checkCost() }
    }

    @Synchronized
    private fun checkCost(): Boolean {
        // nanoTime is used so that changes to the wall clock cannot stretch or cut the cache
        // window.
        val now = System.nanoTime() / 1_000_000
        // Checked at 10_000 ms, a call at 39_999 returns the cached answer and a call at 40_000
        // checks again.
        if (checkedAt != 0L && now - checkedAt < 30_000) return unrestricted
        checkedAt = now
        // Both fields are set before querying, so a failed or timed-out query is also cached as
        // false for 30 seconds.
        unrestricted = false

        if (System.getProperty("os.name").startsWith("Linux", ignoreCase = true)) {
            // -t selects terse output and LC_ALL=C keeps the values unlocalized. nmcli lists per
            // device, so every connected device must be explicitly unmetered.
            val output = query(listOf("nmcli", "-t", "-f", "GENERAL.STATE,GENERAL.METERED", "device", "show"))
            unrestricted = output != null && linuxUnmetered(output)
            return unrestricted
        }
        if (!System.getProperty("os.name").startsWith("Windows", ignoreCase = true)) {
            // Other platforms fail closed.
            return false
        }
        // Ask WinRT for the cost type of the internet connection profile.
        val command =
            "[void][Windows.Networking.Connectivity.NetworkInformation,Windows,ContentType=WindowsRuntime]; " +
                "\$connectionProfile=[Windows.Networking.Connectivity.NetworkInformation]::GetInternetConnectionProfile(); " +
                "if (\$null -ne \$connectionProfile) { \$connectionProfile.GetConnectionCost().NetworkCostType.ToString() }"
        val process = runCatching {
            ProcessBuilder(
                "powershell.exe",
                "-NoProfile",
                "-NonInteractive",
                "-WindowStyle",
                "Hidden",
                "-Command",
                command,
            ).redirectErrorStream(true).start()
        }.getOrNull() ?: return false
        try {
            // If PowerShell is still running after 3 seconds, unrestricted stays false.
            if (process.waitFor(3, TimeUnit.SECONDS)) {
                unrestricted = process.exitValue() == 0 &&
                    process.inputStream
                        .bufferedReader()
                        .readText()
                        .trim() == "Unrestricted"
            }
        } finally {
            // Kills a process that timed out; on one that already exited it has no effect, and
            // closing the stream releases its pipe.
            process.destroyForcibly()
            process.inputStream.close()
        }
        return unrestricted
    }

    private fun query(command: List<String>): String? {
        val builder = ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD)
        builder.environment()["LC_ALL"] = "C"
        val process = runCatching { builder.start() }.getOrNull() ?: return null
        return try {
            if (process.waitFor(3, TimeUnit.SECONDS) && process.exitValue() == 0) {
                process.inputStream
                    .bufferedReader()
                    .use { it.readText() }
            } else {
                null
            }
        } finally {
            process.destroyForcibly()
            process.inputStream.close()
        }
    }

    /**
     * Walks the device blocks in order, and any connected device lacking an exact no for metered
     * rejects the whole output.
     */
    internal fun linuxUnmetered(output: String): Boolean {
        var connected = false
        var anyConnected = false
        var costSeen = true
        output.lineSequence().forEach { line ->
            when {
                line.startsWith("GENERAL.STATE:") -> {
                    // A new block begins while the previous connected device never showed a
                    // metered line, so that device counts as unknown.
                    if (connected && !costSeen) return false
                    // Only the numeric code before the first space is compared, so "100
                    // (connected)" counts as connected and any other code does not.
                    connected = line.substringAfter(':').substringBefore(' ') == "100"
                    anyConnected = anyConnected || connected
                    // Disconnected devices need no metered line, so their block starts as already
                    // satisfied.
                    costSeen = !connected
                }
                line.startsWith("GENERAL.METERED:") && connected -> {
                    if (line.substringAfter(':').trim() != "no") return false
                    costSeen = true
                }
            }
        }
        // Rejects output with no connected device, and also a last connected block that ends
        // without a metered line.
        return anyConnected && costSeen
    }
}
