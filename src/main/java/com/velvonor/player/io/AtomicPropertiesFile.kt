/*
 * Stores Properties files so that a crash mid-write leaves a readable copy. Writing first copies
 * the current file to a .bak sibling, then replaces the main file. Each of these updates writes to
 * a temporary file in the same directory and then moves it over the target. Reading prefers the
 * main file, falls back to the backup and rewrites the main file from it, and throws only when a
 * file exists but neither copy loads and passes the caller's check. validIndexed is a ready-made
 * check for count-plus-indexed-key layouts.
 */
package com.velvonor.player.io

import java.nio.charset.StandardCharsets
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Properties

object AtomicPropertiesFile {
    fun read(path: Path, valid: (Properties) -> Boolean = { true }): Properties {
        readValid(path, valid)?.let { return it }
        val backup = path.resolveSibling(path.fileName.toString() + ".bak")
        // Restore the main file from a valid backup.
        readValid(backup, valid)?.let {
            // The main file is rebuilt through replace rather than write, so the good backup is
            // not overwritten by the broken main file.
            replace(path, it, "Recovered Resonance data")
            return it
        }
        // An empty result means first use; any existing but unusable file raises an error naming
        // the file.
        if (!Files.exists(path) && !Files.exists(backup)) return Properties()
        error("\u672c\u5730\u6570\u636e\u635f\u574f\u4e14\u6ca1\u6709\u53ef\u6062\u590d\u5907\u4efd\uff1a${path.fileName}")
    }

    fun write(path: Path, properties: Properties, comment: String) {
        Files.createDirectories(path.parent)
        // Keep the current file as .bak before replacing it.
        if (Files.isRegularFile(path)) {
            val backup = path.resolveSibling(path.fileName.toString() + ".bak")
            // Staging the copy next to the target lets the move put a complete .bak in place,
            // never a half-written one.
            val stagedBackup = Files.createTempFile(path.parent, path.fileName.toString() + "-backup-", ".tmp")
            try {
                Files.copy(path, stagedBackup, StandardCopyOption.REPLACE_EXISTING)
                move(stagedBackup, backup)
            } finally {
                // After a successful move the staged file is gone, so this only cleans up after a
                // failure.
                Files.deleteIfExists(stagedBackup)
            }
        }
        // The backup is refreshed before the main file changes, so at least the previous version
        // survives an interrupted write.
        replace(path, properties, comment)
    }

    private fun replace(path: Path, properties: Properties, comment: String) {
        Files.createDirectories(path.parent)
        // The temporary file sits in the target's directory so the move stays within one file
        // system.
        val temporary = Files.createTempFile(path.parent, "${path.fileName}-", ".tmp")
        try {
            Files.newBufferedWriter(temporary, StandardCharsets.UTF_8).use {
                properties.store(it, comment)
            }
            move(temporary, path)
        } finally {
            Files.deleteIfExists(temporary)
        }
    }

    private fun move(source: Path, target: Path) {
        try {
            Files.move(
                source,
                target,
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        } catch (_: AtomicMoveNotSupportedException) {
            // Without atomic move support the target is still replaced, but not as one step.
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    fun validIndexed(properties: Properties, prefix: String, required: String): Boolean {
        // A missing or non-numeric count fails the check.
        val count = properties.getProperty("count")?.toIntOrNull() ?: return false
        if (count !in 0..1_000_000) return false
        // With count 2, prefix "item" and required "name", both item.0.name and item.1.name must
        // be present.
        return (0 until count).all { properties.containsKey("$prefix.$it.$required") }
    }

    private fun readValid(candidate: Path, valid: (Properties) -> Boolean): Properties? {
        return try {
            // A missing path yields null, as do load errors and exceptions thrown by the
            // validator.
            if (!Files.isRegularFile(candidate)) return null
            Properties().apply { Files.newBufferedReader(candidate, StandardCharsets.UTF_8).use(::load) }
                .takeIf(valid)
        } catch (_: Exception) {
            null
        }
    }
}
