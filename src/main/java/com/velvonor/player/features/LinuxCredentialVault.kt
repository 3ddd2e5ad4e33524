/*
 * Encrypts and decrypts strings with AES-GCM under a 32-byte key kept in key.bin inside the given
 * directory, returning the version prefix followed by Base64 of the IV, ciphertext and tag. Both
 * directions get the key from key(): encrypt may create the directory and key on first use, while
 * decrypt fails if either is missing. Within a process keyLock serializes key access, and across
 * processes a lock on key.lock does the same.
 */
package com.velvonor.player.features

import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFilePermissions
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

internal class LinuxCredentialVault(private val directory: Path) {
    fun encrypt(value: String): String {
        // A fresh random 12-byte IV per call, since GCM must not reuse an IV with the same key.
        val iv = ByteArray(12).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(create = true), GCMParameterSpec(128, iv))
        // The prefix is bound as additional authenticated data, so a value whose prefix bytes were
        // altered fails the tag check in decrypt.
        cipher.updateAAD(prefix.toByteArray())
        // The IV is prepended so decrypt can split it off; a 5-byte value becomes 12 + 5 + 16 = 33
        // bytes before Base64.
        val encoded = Base64.getEncoder().encodeToString(iv + cipher.doFinal(value.toByteArray()))
        return "$prefix$encoded"
    }

    fun decrypt(value: String): String {
        require(value.startsWith(prefix)) { "不支持的 Linux 凭据版本" }
        val data = Base64.getDecoder().decode(value.removePrefix(prefix))
        // 28 is the 12-byte IV plus the 16-byte tag, the smallest payload encrypt can produce
        // (empty plaintext).
        require(data.size >= 28) { "Linux 凭据已损坏" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key(create = false), GCMParameterSpec(128, data.copyOfRange(0, 12)))
        cipher.updateAAD(prefix.toByteArray())
        // doFinal checks the tag over everything after the IV and throws if the data, IV or prefix
        // was changed.
        return String(cipher.doFinal(data, 12, data.size - 12))
    }

    private fun key(create: Boolean): SecretKeySpec = synchronized(keyLock) {
        if (Files.isSymbolicLink(directory)) error("凭据目录不能是符号链接")
        if (create) Files.createDirectories(directory, PosixFilePermissions.asFileAttribute(directoryPermissions))
        if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) error("缺少本机凭据密钥，请重新填写配置")
        // Permissions are reset on every call, so an existing directory is also narrowed to
        // owner-only.
        Files.setPosixFilePermissions(directory, directoryPermissions)
        val keyPath = directory.resolve("key.bin")
        val lockPath = directory.resolve("key.lock")
        // 跨进程文件锁，避免多个进程同时生成不同的密钥
        FileChannel.open(lockPath, setOf(StandardOpenOption.CREATE, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS), PosixFilePermissions.asFileAttribute(filePermissions)).use { channel ->
            channel.lock().use {
            if (Files.isSymbolicLink(keyPath)) error("凭据密钥不能是符号链接")
            if (!Files.exists(keyPath, LinkOption.NOFOLLOW_LINKS)) {
                if (!create) {
                    error("缺少本机凭据密钥，请重新填写配置")
                }
                // The temporary file sits in the same directory with owner-only permissions, so
                // the move below stays on one file system and key.bin never appears half written.
                val temporary = Files.createTempFile(directory, ".key-", ".tmp", PosixFilePermissions.asFileAttribute(filePermissions))
                try {
                    FileChannel.open(temporary, StandardOpenOption.WRITE).use { output ->
                        val value = ByteArray(32).also(random::nextBytes)
                        val buffer = ByteBuffer.wrap(value)
                        // FileChannel.write may write fewer bytes than remain, so it loops until
                        // all 32 are written.
                        while (buffer.hasRemaining()) output.write(buffer)
                        output.force(true)
                    }
                    Files.move(temporary, keyPath, StandardCopyOption.ATOMIC_MOVE)
                } finally {
                    // After a successful move the temporary path no longer exists and this does
                    // nothing; after a failure it removes the leftover file.
                    Files.deleteIfExists(temporary)
                }
            }
            Files.setPosixFilePermissions(keyPath, filePermissions)
            val value = Files.readAllBytes(keyPath)
            // A key file of any other length is rejected rather than used.
            if (value.size != 32) error("本机凭据密钥已损坏")
            SecretKeySpec(value, "AES")
            }
        }
    }

    private companion object {
        const val prefix = "linux-aesgcm:v1:"
        private val random = SecureRandom()
        private val keyLock = Any()
        private val directoryPermissions = PosixFilePermissions.fromString("rwx------")
        private val filePermissions = PosixFilePermissions.fromString("rw-------")
    }
}
