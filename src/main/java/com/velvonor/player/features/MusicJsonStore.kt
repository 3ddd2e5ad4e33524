/*
 * Keeps one JSON document per directory with crash-tolerant writes: each write first refreshes a
 * ".bak" copy of the current file, then writes a temp file and moves it over the target. Reads
 * fall back to that backup and restore it when the main file is missing or unparsable. Public
 * methods lock on a string derived from the file's absolute path. Cache entries live under
 * "cache/", named by the SHA-256 hex of their key.
 */
package com.velvonor.player.features

import java.nio.charset.StandardCharsets
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import org.json.JSONObject

/** 音乐助手数据的原子读取/写入工具，自动校验失败时回退到上一次完整备份。 */
class MusicJsonStore(
    val directory: Path,
    fileName: String = "music-assistant.json",
) {
    init {
        require(fileName in setOf("music-assistant.json", "audio-features.json"))
    }

    private val file = directory.resolve(fileName)
    /**
     * Interning returns one shared String per distinct normalized path, so stores for the same
     * file synchronize on the same monitor.
     */
    private val monitor get() = file.toAbsolutePath().normalize().toString().intern()

    fun read(): JSONObject = synchronized(monitor) { readUnlocked() }

    private fun readUnlocked(): JSONObject {
        parseFile(file)?.let { return it }

        val backup = file.resolveSibling("${file.fileName}.bak")
        // Rewriting the main file from the backup means later reads succeed directly.
        parseFile(backup)?.let { recovered ->
            replaceJson(file, recovered)
            return recovered
        }

        // Fails when either file exists but neither parses; only when both are absent is an empty
        // object returned.
        check(!Files.exists(file) && !Files.exists(backup)) {
            "音乐助手数据损坏且没有可恢复备份，请保留数据文件后检查"
        }
        return JSONObject()
    }

    /**
     * Reading, changing and writing under one lock keeps concurrent in-process updates from
     * overwriting each other.
     */
    fun update(change: (JSONObject) -> Unit) = synchronized(monitor) {
        val json = readUnlocked()
        change(json)
        writeJson(file, json)
    }

    fun cache(key: String): JSONObject? = synchronized(monitor) {
        val path = directory.resolve("cache").resolve("${hash(key)}.json")
        // A missing or unparsable entry yields null; cache reads never consult the ".bak" sibling
        // that writeJson leaves.
        runCatching { parseFile(path) }.getOrNull()
    }

    fun cache(key: String, value: JSONObject) = synchronized(monitor) {
        val path = directory.resolve("cache").resolve("${hash(key)}.json")
        writeJson(path, value)
    }

    private fun parseFile(path: Path): JSONObject? = runCatching {
        if (Files.isRegularFile(path)) JSONObject(String(Files.readAllBytes(path), StandardCharsets.UTF_8)) else null
    }.getOrNull()

    companion object {
        fun hash(text: String): String = hash(text.toByteArray(StandardCharsets.UTF_8))
        // The 32-byte digest becomes 64 lowercase hex characters.
        fun hash(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256")
            .digest(bytes).joinToString("") { "%02x".format(it) }

        fun writeJson(target: Path, json: JSONObject) {
            Files.createDirectories(target.parent)
            if (Files.isRegularFile(target)) {
                // Copying to a temp file and then moving it replaces the ".bak" whole rather than
                // leaving it half-written.
                val backup = Files.createTempFile(target.parent, ".assistant-backup-", ".tmp")
                try {
                    Files.copy(target, backup, StandardCopyOption.REPLACE_EXISTING)
                    move(backup, target.resolveSibling("${target.fileName}.bak"))
                } finally {
                    // After a successful move the temp is gone, so this only cleans up after a
                    // failure.
                    Files.deleteIfExists(backup)
                }
            }
            replaceJson(target, json)
        }

        private fun replaceJson(target: Path, json: JSONObject) {
            Files.createDirectories(target.parent)
            val temp = Files.createTempFile(target.parent, ".assistant-", ".tmp")
            try {
                Files.write(temp, json.toString().toByteArray(StandardCharsets.UTF_8))
                move(temp, target)
            } finally {
                Files.deleteIfExists(temp)
            }
        }

        private fun move(source: Path, target: Path) {
            try {
                Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            } catch (_: AtomicMoveNotSupportedException) {
                Files.move(source, target, StandardCopyOption.REPLACE_EXISTING)
            }
        }
    }
}
