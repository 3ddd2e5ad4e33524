/*
 * Runs an action while guarding a set of files. Each existing target is first copied into a
 * temporary backup directory. If the action throws, every target goes back to its prior state, and
 * files that did not exist before are deleted. Each restore failure is attached to the original
 * exception as a suppressed exception, and the remaining restores still run. The backup directory
 * is kept only when a restore fails.
 */
package com.velvonor.player.io

import androidx.compose.runtime.internal.StabilityInferred
import java.nio.charset.StandardCharsets
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption.ATOMIC_MOVE
import java.nio.file.StandardCopyOption.REPLACE_EXISTING
import java.util.Comparator

@StabilityInferred(parameters = 1)
object FileRollback {
    fun <T> run(targets: List<Path>, action: () -> T): T {
        // Normalizing and deduplicating stops two spellings of one file from being backed up and
        // restored twice.
        val paths = targets.map { it.toAbsolutePath().normalize() }.distinct()
        if (paths.isEmpty()) return action()
        paths.forEach {
            // Links are not followed, so an existing symlink or directory is rejected before
            // anything is copied; paths that do not exist yet are allowed.
            require(!Files.exists(it, LinkOption.NOFOLLOW_LINKS) || Files.isRegularFile(it, LinkOption.NOFOLLOW_LINKS)) {
                "无法替换非普通文件：${it.fileName}"
            }
        }
        // Backups live beside the first target, and that target's parent directory is created if
        // it is missing.
        val backupDir = Files.createDirectories(paths.first().parent)
            .let { Files.createTempDirectory(it, ".rollback-") }
        val originals = LinkedHashMap<Path, Path?>()
        var retainBackup = false
        return try {
            paths.forEachIndexed { index, path ->
                originals[path] = if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
                    // Copies are named by list position, so the third target is saved as "2";
                    // absent targets map to null, which means delete on rollback.
                    backupDir.resolve(index.toString()).also { Files.copy(path, it) }
                } else null
            }
            try {
                action()
            } catch (primary: Throwable) {
                originals.entries.reversed().forEach { (path, original) ->
                    runCatching {
                        if (original == null) {
                            Files.deleteIfExists(path)
                        } else {
                            // Copying into a temp file in the same directory lets the final move
                            // replace the target in one step where the file system supports it.
                            val temp = Files.createTempFile(path.parent, ".restore-", ".tmp")
                            try {
                                Files.copy(original, temp, REPLACE_EXISTING)
                                try { Files.move(temp, path, REPLACE_EXISTING, ATOMIC_MOVE) } catch (_: AtomicMoveNotSupportedException) {
                                    Files.move(temp, path, REPLACE_EXISTING)
                                }
                            } finally {
                                Files.deleteIfExists(temp)
                            }
                        }
                    }.onFailure {
                        retainBackup = true
                        primary.addSuppressed(it)
                    }
                }
                if (retainBackup) {
                    // 恢复失败时保留原文件副本，并写入副本与目标路径的对应关系。
                    runCatching {
                        Files.newBufferedWriter(backupDir.resolve("recovery-paths.txt"), StandardCharsets.UTF_8).use { writer ->
                            writer.write(originals.entries.joinToString("\n") { "${it.value?.fileName ?: "absent"}=${it.key}" })
                        }
                    }.onFailure { primary.addSuppressed(it) }
                    primary.addSuppressed(IllegalStateException("部分文件恢复失败，原文件副本保留在 $backupDir"))
                }
                throw primary
            }
        } finally {
            // 无需保留备份时删除原始副本。
            if (!retainBackup) runCatching {
                // Reverse order yields children before their directory, so the directory is
                // already empty when its turn comes.
                Files.walk(backupDir).use { files -> files.sorted(Comparator.reverseOrder()).forEach { Files.deleteIfExists(it) } }
            }
        }
    }
}
