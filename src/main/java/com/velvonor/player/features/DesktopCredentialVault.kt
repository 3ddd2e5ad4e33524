/*
 * Encrypts and decrypts stored credential strings, tagging each result with a prefix that records
 * the scheme: user-bound DPAPI through JNA on Windows, or a Linux vault under the credentials
 * subdirectory elsewhere. decrypt dispatches on that prefix and refuses values produced on the
 * other platform.
 */
package com.velvonor.player.features

import com.sun.jna.platform.win32.Crypt32Util
import java.nio.file.Path
import java.util.Base64

/** Windows DPAPI encrypts stored secrets; other systems use [LinuxCredentialVault]. */
class DesktopCredentialVault(private val directory: Path) {
    private val windows = System.getProperty("os.name").startsWith("Windows", ignoreCase = true)
    /**
     * Lazy, so the vault is created only when a non-Windows path first uses it.
     */
    private val linux by lazy { LinuxCredentialVault(directory.resolve("credentials")) }

    fun encrypt(value: String): String = when {
        // Blank input becomes an empty string, which decrypt passes through unchanged.
        value.isBlank() -> ""
        windows -> "dpapi:" + Base64.getEncoder().encodeToString(
            Crypt32Util.cryptProtectData(value.toByteArray(Charsets.UTF_8)),
        )
        else -> linux.encrypt(value)
    }

    fun decrypt(value: String): String = when {
        value.startsWith("dpapi:") -> {
            check(windows) { "此凭据受 Windows 用户保护，请在 Linux 重新填写" }
            Crypt32Util.cryptUnprotectData(
                Base64.getDecoder().decode(value.substringAfter(':')),
            ).toString(Charsets.UTF_8)
        }
        value.startsWith("linux-aesgcm:") -> {
            check(!windows) { "此凭据受 Linux 本机密钥保护，请重新填写" }
            linux.decrypt(value)
        }
        // Values without a known prefix are returned unchanged.
        else -> value
    }
}
