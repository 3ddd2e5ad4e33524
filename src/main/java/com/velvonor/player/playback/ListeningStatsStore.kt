/*
 * Keeps total, per-track and per-day listening seconds in memory and persists them as one JSON
 * file, with a backup of the previous valid file. Construction loads from disk: it tries the
 * primary file first, then the backup, and throws if files exist but neither parses.
 * recordPlayback updates the shared state and may call flush depending on the interval. Every
 * public member is synchronized on the instance, so records, flushes and reads never interleave.
 */
package com.velvonor.player.playback

import com.velvonor.player.model.AllListeningStats
import com.velvonor.player.model.TrackListeningStats
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.io.path.exists
import kotlin.io.path.isRegularFile
import org.json.JSONObject

/**
 * With the default flushIntervalMillis of 0 the elapsed-time check always passes, so every
 * accepted record writes at once.
 */
internal class ListeningStatsStore(
    private val storageDir: Path,
    private val flushIntervalMillis: Long = 0,
) {
    private val file = storageDir.resolve("listening-stats.json")
    /**
     * Holds the last primary file that passed validation before the most recent overwrite.
     */
    private val backup = storageDir.resolve("listening-stats.json.bak")
    private val trackMap = mutableMapOf<String, TrackListeningStats>()
    private val dailyMap = mutableMapOf<String, Long>()
    private var totalListeningSeconds = 0L
    /**
     * Set by recordPlayback and cleared by flush, so flush skips writing when nothing changed.
     */
    private var dirty = false
    /**
     * Zero means this instance has never flushed, which forces the first accepted record to write.
     */
    private var lastFlushNanos = 0L

    internal val hasPendingWrites: Boolean
        @Synchronized get() = dirty

    init {
        // Throws IllegalStateException here when stats files exist but neither can be parsed.
        loadFromDisk()
    }

    @Synchronized
    fun getTrackStats(trackId: String): TrackListeningStats? {
        return trackMap[trackId]
    }

    @Synchronized
    fun getAllStats(): AllListeningStats {
        // Copies the maps so the returned snapshot is not changed by later records.
        return AllListeningStats(totalListeningSeconds, trackMap.toMap(), dailyMap.toMap())
    }

    @Synchronized
    fun recordPlayback(trackId: String, deltaSeconds: Int, isCompleted: Boolean = false) {
        // A negative or zero delta is ignored unless it completes a play; a completion still
        // counts the play but adds no seconds.
        if (deltaSeconds <= 0 && !isCompleted) return

        val trackStats = trackMap.getOrPut(trackId) { TrackListeningStats(trackId) }
        // Replaces the entry with an updated copy; playCount grows only on completion.
        trackMap[trackId] = trackStats.copy(
            totalSeconds = trackStats.totalSeconds + deltaSeconds.coerceAtLeast(0),
            playCount = trackStats.playCount + if (isCompleted) 1 else 0,
            lastPlayedAt = System.currentTimeMillis(),
        )

        totalListeningSeconds += deltaSeconds.coerceAtLeast(0)
        // The day key uses the default time zone; Locale.ROOT keeps the digits ASCII. Two
        // 30-second records on one day give 60 under that key.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date())
        dailyMap[today] = (dailyMap[today] ?: 0L) + deltaSeconds.coerceAtLeast(0)
        dirty = true
        // Write immediately on the first record, on completion, or once the interval has passed
        if (
            lastFlushNanos == 0L ||
            isCompleted ||
            (System.nanoTime() - lastFlushNanos) / 1_000_000 >= flushIntervalMillis
        ) {
            // With an interval of 5000, a record 4,999,999,999 ns after the last flush truncates
            // to 4999 ms and only marks the state dirty.
            flush()
        }
    }

    @Synchronized
    fun flush() {
        // Also makes a second call right after a flush a no-op.
        if (!dirty) return

        val stats = JSONObject().apply {
            put("totalListeningSeconds", totalListeningSeconds)
            put(
                "tracks",
                JSONObject().apply {
                    trackMap.forEach { (trackId, item) ->
                        put(
                            trackId,
                            JSONObject()
                                .put("totalSeconds", item.totalSeconds)
                                .put("playCount", item.playCount)
                                .put("lastPlayedAt", item.lastPlayedAt),
                        )
                    }
                },
            )
            put(
                "daily",
                JSONObject().apply {
                    dailyMap.forEach { (day, seconds) -> put(day, seconds) }
                },
            )
        }
        val json = stats.toString().toByteArray(Charsets.UTF_8)
        // Keep the last valid file as the backup before overwriting it
        parse(file)?.let {
            // The backup is rewritten only from a primary that passes validation, so a damaged
            // primary never replaces a good backup.
            replace(backup, it.toString().toByteArray(Charsets.UTF_8))
        }
        // The primary is written after the backup, so a failure in between leaves the backup with
        // the previous state.
        replace(file, json)
        dirty = false
        lastFlushNanos = System.nanoTime()
    }

    private fun loadFromDisk() {
        // Fall back to the backup; a damaged primary file is preserved under a separate name
        val json = parse(file)
            ?: parse(backup)?.also { recovered ->
                if (file.isRegularFile()) {
                    // A unique temp name keeps earlier corrupt copies from being overwritten.
                    val corrupt = Files.createTempFile(
                        storageDir,
                        "listening-stats-corrupt-",
                        ".json",
                    )
                    Files.copy(
                        file,
                        corrupt,
                        StandardCopyOption.REPLACE_EXISTING,
                    )
                }
                // Restores the primary from the backup so the next load reads it directly.
                replace(
                    file,
                    recovered.toString().toByteArray(Charsets.UTF_8),
                )
            }
        if (json == null) {
            // Fails when any stats file exists but none parsed, rather than starting empty and
            // overwriting that data on the next flush.
            check(!file.exists() && !backup.exists()) {
                "听歌记录损坏且没有可恢复备份，请保留记录文件后检查"
            }
            return
        }
        // The getters cannot fail here because parse already checked every field.
        totalListeningSeconds = json.getLong("totalListeningSeconds")
        json.getJSONObject("tracks").let { tracks ->
            tracks.keys().forEach { trackId ->
                val j = tracks.getJSONObject(trackId)
                trackMap[trackId] = TrackListeningStats(
                    trackId = trackId,
                    totalSeconds = j.getLong("totalSeconds"),
                    playCount = j.getInt("playCount"),
                    lastPlayedAt = j.getLong("lastPlayedAt"),
                )
            }
        }
        json.getJSONObject("daily").let { daily ->
            daily.keys().forEach { day -> dailyMap[day] = daily.getLong(day) }
        }
    }

    // Returns null if the file is missing, unreadable or contains invalid values
    private fun parse(path: Path): JSONObject? = runCatching {
        if (!Files.isRegularFile(path)) return@runCatching null
        val json = JSONObject(String(Files.readAllBytes(path), Charsets.UTF_8))
        // A failed require is caught by runCatching, so negative values make the file count as
        // invalid.
        require(json.getLong("totalListeningSeconds") >= 0)
        json.getJSONObject("tracks").keys().forEach { trackId ->
            val item = json.getJSONObject("tracks").getJSONObject(trackId)
            require(item.getLong("totalSeconds") >= 0)
            require(item.getInt("playCount") >= 0)
            require(item.getLong("lastPlayedAt") >= 0)
        }
        json.getJSONObject("daily").keys().forEach { day ->
            require(json.getJSONObject("daily").getLong(day) >= 0)
        }
        json
    }.getOrNull()

    // Writes to a temporary file first, then moves it over the target (atomically when supported)
    private fun replace(target: Path, bytes: ByteArray) {
        // Creates the directory on the first write if it is missing.
        Files.createDirectories(storageDir)
        // The temp file sits in the same directory, so the move stays on one file system.
        val temp = Files.createTempFile(storageDir, ".listening-", ".tmp")
        try {
            Files.write(temp, bytes)
            try {
                Files.move(
                    temp,
                    target,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE,
                )
            } catch (e: AtomicMoveNotSupportedException) {
                // Falls back to a plain replacing move when the file system cannot move
                // atomically.
                Files.move(
                    temp,
                    target,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            }
        } finally {
            // After a successful move this does nothing; otherwise it removes the leftover temp
            // file.
            Files.deleteIfExists(temp)
        }
    }
}
