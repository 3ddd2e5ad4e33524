/*
 * Packs tracks and playlists into a zip archive with a properties manifest, and unpacks such an
 * archive into a managed directory. Export streams each track's audio and optional artwork into
 * entries named from a hash of the track id, hashing the audio as it goes. It writes the manifest
 * last, all into a hidden sibling file that is moved over the target only once the archive is
 * closed. Import runs in a fixed order: reject the encrypted header, extract whitelisted entries
 * into a staging directory under the managed root, validate the manifest, check target paths and
 * free space, then move staged files into place inside FileRollback.run and call onCommit. The
 * caller's checkCancelled runs between steps and inside loops; whatever it throws is treated like
 * any other failure.
 */
package com.velvonor.player.sync

import com.velvonor.player.io.FileRollback
import com.velvonor.player.io.readUpTo
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.Track
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Comparator
import java.util.Locale
import java.util.Properties
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

class PlainSyncPackage {
    /**
     * Import result: the tracks' sourceUri and artworkPath point at their final locations under
     * the managed root, and playlists hold only tracks from the same package.
     */
    data class Imported(
        val tracks: List<Track>,
        val playlists: List<Playlist>,
    )

    /**
     * Each distinct track id opens its audio once; a null audio stream drops the track from the
     * archive and from every playlist, while a null artwork stream only omits the cover. Both
     * streams are closed here.
     */
    fun export(
        target: Path,
        tracks: List<Track>,
        playlists: List<Playlist>,
        openAudio: (Track) -> InputStream?,
        openArtwork: (Track) -> InputStream?,
    ) {
        target.parent?.let(Files::createDirectories)
        /**
         * A target such as music.zip is written as .music.zip.part beside it, so a half-written
         * archive never appears under the target name.
         */
        val temporary = target.resolveSibling(".${target.fileName}.part")
        /**
         * Clears a leftover part file from an earlier interrupted export.
         */
        Files.deleteIfExists(temporary)
        try {
            // Closing the ZipOutputStream writes the archive's central directory, so the move must
            // come after both use blocks have closed.
            BufferedOutputStream(Files.newOutputStream(temporary)).use { plainOutput ->
                ZipOutputStream(plainOutput).use { archive ->
                    writeArchive(archive, tracks, playlists, openAudio, openArtwork)
                }
            }
            moveIntoPlace(temporary, target)
        } catch (failure: Throwable) {
            Files.deleteIfExists(temporary)
            throw failure
        }
    }

    /**
     * Same import with no commit callback and no cancellation checks.
     */
    fun import(source: Path, managedDirectory: Path): Imported =
        import(source, managedDirectory, onCommit = {})

    /**
     * onCommit runs after the files have been moved and still inside FileRollback.run, so an
     * exception from it leaves that block the same way a failed move does.
     */
    fun import(
        source: Path,
        managedDirectory: Path,
        onCommit: (Imported) -> Unit,
        checkCancelled: () -> Unit = {},
    ): Imported {
        checkCancelled()
        require(Files.isRegularFile(source)) { "歌单文件不存在" }
        Files.createDirectories(managedDirectory)
        // The real path resolves symlinks, so the later startsWith checks compare against the
        // canonical root.
        val managedRoot = managedDirectory.toRealPath()
        // Staging lives inside the managed root, so staged files and their targets share one file
        // store.
        val staging = Files.createTempDirectory(managedRoot, ".sync-import-")
        val result = try {
            BufferedInputStream(Files.newInputStream(source)).use { input ->
                val header = input.readUpTo(ENCRYPTED_MAGIC.size)
                // A file that starts with the legacy encrypted magic is refused before anything is
                // extracted; a file shorter than the magic cannot match.
                require(!header.contentEquals(ENCRYPTED_MAGIC)) {
                    "这是旧版加密歌单文件，请在对端设备重新导出免密码歌单文件后再导入"
                }
            }
            extractWhitelisted(source, staging, checkCancelled)

            val manifestPath = staging.resolve(MANIFEST_ENTRY)
            require(Files.isRegularFile(manifestPath)) { "歌单文件缺少清单" }
            val manifest = Properties()
            Files.newBufferedReader(manifestPath, StandardCharsets.UTF_8).use(manifest::load)
            require(manifest.getProperty("format") == "resonance-sync-1") { "不支持的歌单文件版本" }

            val pendingTracks = validateTracks(manifest, staging, managedRoot, checkCancelled)
            val importedTracks = pendingTracks.map { it.track }
            // Playlists are resolved against this package's tracks only, so references to other
            // ids are dropped.
            val imported = Imported(importedTracks, readPlaylists(
                manifest = manifest,
                tracks = importedTracks.associateBy(Track::id),
                checkCancelled = checkCancelled,
            ))
            val allTargetPaths = pendingTracks.flatMap {
                listOfNotNull(it.targetAudio, it.targetArtwork)
            }
            // Duplicate targets are refused before any move, because a second move to the same
            // path would replace the first.
            require(allTargetPaths.distinct().size == allTargetPaths.size) { "歌单文件包含重复的目标文件" }
            // Each parent of every target, up to the managed root, must stay under the root and
            // must not be a symlink, so a linked directory such as art cannot redirect writes.
            for (target in allTargetPaths) {
                var candidate = target.parent
                while (candidate != managedRoot) {
                    require(candidate.startsWith(managedRoot) && !Files.isSymbolicLink(candidate)) {
                        "歌单文件目标路径越界"
                    }
                    candidate = candidate.parent
                }
                require(!Files.isSymbolicLink(target)) {
                    "歌单文件目标不能是符号链接"
                }
            }
            // Space needed is the size of the existing files that will be replaced plus
            // MIN_FREE_BYTES; replacing 100 MiB of files needs 116 MiB usable.
            val replacedBytes = allTargetPaths
                .filter { Files.isRegularFile(it) }
                .sumOf { Files.size(it) }
            require(
                Files.getFileStore(managedRoot).usableSpace >= replacedBytes + MIN_FREE_BYTES,
            ) { "空间不足，无法保留导入回退副本" }
            checkCancelled()
            // FileRollback.run receives every target path. The value its block returns, the
            // Imported, becomes result.
            FileRollback.run(allTargetPaths) {
                commitTracks(pendingTracks, checkCancelled)
                checkCancelled()
                onCommit(imported)
                imported
            }
        } catch (failure: Throwable) {
            // Staging is removed on failure here and after success at the end; files already moved
            // out of it are not touched.
            deleteTree(staging)
            throw failure
        }
        deleteTree(staging)
        return result
    }

    /**
     * Tracks are deduplicated by id, so the first occurrence wins. Only tracks whose audio opened
     * reach exportedTracks, and the manifest is built from that list afterward.
     */
    private fun writeArchive(
        archive: ZipOutputStream,
        tracks: List<Track>,
        playlists: List<Playlist>,
        openAudio: (Track) -> InputStream?,
        openArtwork: (Track) -> InputStream?,
    ) {
        val exportedTracks = mutableListOf<Track>()
        val playableIds = mutableSetOf<String>()
        val hashes = linkedMapOf<String, String>()
        val artworkIds = linkedSetOf<String>()

        tracks.distinctBy(Track::id).forEach { track ->
            val input = openAudio(track) ?: return@forEach
            val entryName = "audio/${safeId(track.id)}.${audioExtension(track)}"
            archive.putNextEntry(ZipEntry(entryName))
            // The hash covers exactly the bytes written to the entry, which import recomputes over
            // the extracted file.
            input.use { hashes[track.id] = copyAndDigest(it, archive) }
            archive.closeEntry()
            openArtwork(track)?.use { artwork ->
                archive.putNextEntry(ZipEntry("art/${safeId(track.id)}.cover"))
                artwork.copyTo(archive)
                archive.closeEntry()
                artworkIds += track.id
            }
            exportedTracks += track
            playableIds += track.id
        }

        // Playlists keep their order but lose any track that was not written, for example one
        // whose audio stream was null.
        val exportedPlaylists = playlists.map { playlist ->
            playlist.copy(tracks = playlist.tracks.filter { it.id in playableIds })
        }
        val manifest = createManifest(exportedTracks, exportedPlaylists, hashes, artworkIds)
        archive.putNextEntry(ZipEntry(MANIFEST_ENTRY))
        manifest.store(archive, "Resonance sync package")
        archive.closeEntry()
    }

    /**
     * Keys follow index-based prefixes: the second track's hash is track.1.sha256, and the third
     * reference of the first playlist is playlist.0.track.2 holding a track id.
     */
    private fun createManifest(
        tracks: List<Track>,
        playlists: List<Playlist>,
        hashes: Map<String, String>,
        artworkIds: Set<String>,
    ): Properties = Properties().apply {
        setProperty("format", "resonance-sync-1")
        setProperty("track.count", tracks.size.toString())
        tracks.forEachIndexed { index, track ->
            val prefix = "track.$index."
            setProperty("$prefix" + "id", track.id)
            setProperty("$prefix" + "title", track.title)
            setProperty("$prefix" + "artist", track.artist)
            setProperty("$prefix" + "album", track.album)
            setProperty("$prefix" + "duration", track.durationText)
            setProperty("$prefix" + "seed", track.artworkSeed.toString())
            setProperty("$prefix" + "favorite", track.isFavorite.toString())
            // Built the same way as the entry name in writeArchive, so it names the entry that was
            // actually written.
            setProperty("$prefix" + "audio", "audio/${safeId(track.id)}.${audioExtension(track)}")
            setProperty("$prefix" + "mime", track.mimeType)
            // Every track passed here was hashed in writeArchive, so getValue finds an entry.
            setProperty("$prefix" + "sha256", hashes.getValue(track.id))
            if (track.id in artworkIds) {
                setProperty("$prefix" + "artwork", "art/${safeId(track.id)}.cover")
            }
        }

        setProperty("playlist.count", playlists.size.toString())
        playlists.forEachIndexed { index, playlist ->
            val prefix = "playlist.$index."
            setProperty("$prefix" + "id", playlist.id)
            setProperty("$prefix" + "name", playlist.name)
            setProperty("$prefix" + "subtitle", playlist.subtitle)
            setProperty("$prefix" + "seed", playlist.artworkSeed.toString())
            setProperty("$prefix" + "track.count", playlist.tracks.size.toString())
            playlist.tracks.forEachIndexed { trackIndex, track ->
                setProperty("$prefix" + "track.$trackIndex", track.id)
            }
        }
    }

    /**
     * Checks every manifest track and works out its staged and target paths; nothing is moved
     * here.
     */
    private fun validateTracks(
        manifest: Properties,
        staging: Path,
        managedRoot: Path,
        checkCancelled: () -> Unit,
    ): List<PendingTrack> {
        // track.count is mandatory; a missing or non-numeric value fails the import.
        val count = manifest.getProperty("track.count")?.toIntOrNull()
            ?: error("曲目清单无效")
        require(count in 0..MAX_ITEMS) { "歌单文件曲目数量异常" }
        val ids = mutableSetOf<String>()
        return (0 until count).map { index ->
            checkCancelled()
            val prefix = "track.$index."
            val trackId = manifest.required(prefix + "id")
            // ids.add returns false for a repeat, so a duplicate id fails the same check as a
            // blank one.
            require(trackId.isNotBlank() && ids.add(trackId)) { "曲目ID为空或重复" }
            val sourceAudio = manifest.required(prefix + "audio")
            require(sourceAudio.startsWith("audio/")) { "曲目音频路径无效" }
            val stagedAudio = safeResolve(staging, sourceAudio)
            require(Files.isRegularFile(stagedAudio)) { "曲目数据缺失：$trackId" }
            // hex() produces lowercase digits, so the manifest hash must be lowercase hex to
            // match.
            require(sha256(stagedAudio, checkCancelled) == manifest.required(prefix + "sha256")) {
                "曲目校验失败：$trackId"
            }
            // The staged name's extension decides the target name: audio/x.FLAC gives flac and a
            // target of <safeId>.flac directly under the root.
            val audioExtension = sourceAudio.substringAfterLast('.', "").lowercase(Locale.ROOT)
            require(audioExtension in AUDIO_EXTENSIONS) { "歌单文件包含不支持的音频类型" }
            val targetAudio = managedRoot.resolve("${safeId(trackId)}.$audioExtension")
            val stagedArtwork = manifest.getProperty(prefix + "artwork")?.let { path ->
                require(path.startsWith("art/")) { "封面路径无效" }
                // An artwork entry that is listed but was not extracted yields null, and the track
                // imports without a cover instead of failing.
                safeResolve(staging, path).takeIf(Files::isRegularFile)
            }
            val targetArtwork = stagedArtwork?.let {
                managedRoot.resolve("art").resolve("${safeId(trackId)}.cover")
            }
            PendingTrack(
                track = Track(
                    id = trackId,
                    title = manifest.required(prefix + "title"),
                    artist = manifest.required(prefix + "artist"),
                    album = manifest.required(prefix + "album"),
                    durationText = manifest.getProperty(prefix + "duration") ?: "0:00",
                    artworkSeed = manifest.getProperty(prefix + "seed")?.toIntOrNull()
                        ?: trackId.hashCode(),
                    isFavorite = manifest.getProperty(prefix + "favorite").toBoolean(),
                    sourceUri = targetAudio.toString(),
                    artworkPath = targetArtwork?.toString(),
                    mimeType = manifest.getProperty(prefix + "mime") ?: "audio/mpeg",
                ),
                stagedAudio = stagedAudio,
                targetAudio = targetAudio,
                stagedArtwork = stagedArtwork,
                targetArtwork = targetArtwork,
            )
        }
    }

    /**
     * Per track, audio is moved before artwork. A cancellation between tracks leaves earlier
     * tracks moved while still inside FileRollback.run.
     */
    private fun commitTracks(
        pendingTracks: List<PendingTrack>,
        checkCancelled: () -> Unit,
    ): List<Track> {
        pendingTracks.forEach { pending ->
            checkCancelled()
            moveIntoPlace(pending.stagedAudio, pending.targetAudio)
            val stagedArtwork = pending.stagedArtwork
            val targetArtwork = pending.targetArtwork
            if (stagedArtwork != null && targetArtwork != null) {
                moveIntoPlace(stagedArtwork, targetArtwork)
            }
        }
        return pendingTracks.map { it.track }
    }

    private fun readPlaylists(
        manifest: Properties,
        tracks: Map<String, Track>,
        checkCancelled: () -> Unit,
    ): List<Playlist> {
        // playlist.count may be absent, meaning no playlists, but a present non-numeric value
        // fails.
        val count = manifest.getProperty("playlist.count")?.let {
            it.toIntOrNull() ?: error("歌单数量不是有效整数")
        } ?: 0
        require(count in 0..MAX_ITEMS) { "歌单文件歌单数量异常" }
        val ids = mutableSetOf<String>()
        var totalReferences = 0L
        return (0 until count).map { playlistIndex ->
            checkCancelled()
            val prefix = "playlist.$playlistIndex."
            val id = manifest.required(prefix + "id")
            require(id.isNotBlank() && ids.add(id)) { "歌单ID为空或重复" }
            val referenceCount = manifest.getProperty(prefix + "track.count")?.let {
                it.toIntOrNull() ?: error("歌单引用数量不是有效整数")
            } ?: 0
            require(referenceCount in 0..MAX_ITEMS) { "歌单引用数量异常" }
            totalReferences += referenceCount
            // The cap is on the total across all playlists: eleven playlists of 100,000 references
            // each fail at the eleventh.
            require(totalReferences <= MAX_REFERENCES) { "歌单总引用数量过多" }
            Playlist(
                id = id,
                name = manifest.required(prefix + "name"),
                subtitle = manifest.getProperty(prefix + "subtitle") ?: "$referenceCount 首",
                tracks = (0 until referenceCount).mapNotNull { referenceIndex ->
                    if (referenceIndex % 256 == 0) {
                        checkCancelled()
                    }
                    // A missing or unknown reference maps to null and is dropped, while the
                    // default subtitle still counts every declared reference.
                    tracks[manifest.getProperty(prefix + "track.$referenceIndex")]
                },
                artworkSeed = manifest.getProperty(prefix + "seed")?.toIntOrNull() ?: id.hashCode(),
            )
        }
    }

    /**
     * Extracts entries one by one, enforcing an entry count limit, a name whitelist, unique paths
     * and byte limits while streaming.
     */
    private fun extractWhitelisted(
        archiveFile: Path,
        staging: Path,
        checkCancelled: () -> Unit,
    ) {
        ZipInputStream(BufferedInputStream(Files.newInputStream(archiveFile))).use { zip ->
            var entryCount = 0
            val seen = mutableSetOf<Path>()
            var totalBytes = 0L
            // byteBudget is the smaller of 512 GiB and usable space minus 16 MiB, floored at zero.
            val byteBudget = minOf(
                MAX_ARCHIVE_BYTES,
                (Files.getFileStore(staging).usableSpace - MIN_FREE_BYTES).coerceAtLeast(0L),
            )
            while (true) {
                checkCancelled()
                val entry = zip.nextEntry ?: break
                entryCount += 1
                // The limit is 200,001 entries: one audio and one artwork entry per item plus the
                // manifest.
                require(entryCount <= MAX_ARCHIVE_ENTRIES) { "歌单文件条目数量过多" }
                require(
                    entry.name == MANIFEST_ENTRY ||
                        entry.name.startsWith("audio/") ||
                        entry.name.startsWith("art/"),
                ) { "歌单文件包含不允许的条目" }
                // safeResolve rejects names that normalise outside staging, such as audio/../../x.
                val target = safeResolve(staging, entry.name)
                require(seen.add(target)) { "歌单文件包含重复条目" }
                if (entry.isDirectory) {
                    zip.closeEntry()
                    continue
                }
                // entry.size is -1 when the header does not declare it; such entries are bounded
                // only by the counts taken while streaming.
                require(entry.size <= byteBudget || entry.size < 0) {
                    "可用空间不足以解压歌单文件"
                }
                target.parent?.let(Files::createDirectories)
                var entrySize = 0L
                Files.newOutputStream(target).use { output ->
                    val buffer = ByteArray(256 * 1024)
                    while (true) {
                        checkCancelled()
                        val read = zip.read(buffer)
                        if (read < 0) break
                        entrySize += read
                        totalBytes += read
                        require(entrySize <= MAX_ENTRY_BYTES) { "歌单文件中的单个文件过大" }
                        require(totalBytes <= byteBudget) {
                            "歌单文件解压后过大或可用空间不足"
                        }
                        // The manifest is held to 16 MiB, which is much stricter than the 4 GiB
                        // per-entry limit.
                        if (entry.name == MANIFEST_ENTRY) {
                            require(entrySize <= MAX_MANIFEST_BYTES) { "歌单清单过大" }
                        }
                        // Re-check free space roughly every 4 MiB written.
                        if (entrySize % (4 * 1024 * 1024) < buffer.size) {
                            require(
                                Files.getFileStore(staging).usableSpace
                                    >= MIN_FREE_BYTES + read,
                            ) { "可用空间不足" }
                        }
                        output.write(buffer, 0, read)
                    }
                }
                zip.closeEntry()
            }
        }
    }

    /**
     * normalize removes .. segments before the check, and Path.startsWith compares whole name
     * components, so staging2/x does not pass as under staging.
     */
    private fun safeResolve(root: Path, entry: String): Path {
        val resolved = root.resolve(entry).normalize()
        require(resolved.startsWith(root.normalize())) { "歌单文件路径越界" }
        return resolved
    }

    /**
     * Copies and hashes in the same pass, so the source stream is read only once.
     */
    private fun copyAndDigest(input: InputStream, output: OutputStream): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(256 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
            output.write(buffer, 0, read)
        }
        return digest.digest().hex()
    }

    /**
     * The caller's checkCancelled runs before each 256 KiB read, so large files can be abandoned
     * partway.
     */
    private fun sha256(path: Path, checkCancelled: () -> Unit): String {
        val digest = MessageDigest.getInstance("SHA-256")
        BufferedInputStream(Files.newInputStream(path)).use { input ->
            val buffer = ByteArray(256 * 1024)
            while (true) {
                checkCancelled()
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().hex()
    }

    // File-system safe name derived from the first 12 bytes of the id's SHA-256.
    private fun safeId(id: String): String {
        // Twelve bytes give a 24-character hex name. The same id always maps to the same name, so
        // a re-import lands on the same target.
        val digest = MessageDigest.getInstance("SHA-256")
        return digest.digest(id.toByteArray(StandardCharsets.UTF_8)).take(12).toByteArray().hex()
    }

    /**
     * A query string is stripped first: a sourceUri ending in song.Opus?x=1 gives opus. If no
     * allowed extension is found, the mime type decides, and unknown types fall back to mp3.
     */
    private fun audioExtension(track: Track): String {
        val uriExtension = track.sourceUri.orEmpty()
            .substringBefore('?')
            .substringAfterLast('.', "")
            .lowercase(Locale.ROOT)
        if (uriExtension in AUDIO_EXTENSIONS) return uriExtension
        return when (track.mimeType) {
            "audio/flac", "audio/x-flac" -> "flac"
            "audio/aac" -> "m4a"
            "audio/mp4" -> "m4a"
            "audio/ogg" -> "ogg"
            "audio/opus" -> "ogg"
            "audio/wav", "audio/x-wav" -> "wav"
            else -> "mp3"
        }
    }

    /**
     * and(0xff) turns a signed byte into 0..255, so -1 becomes ff and 10 becomes 0a.
     */
    private fun ByteArray.hex(): String = joinToString("") {
        it.toInt().and(0xff).toString(16).padStart(2, '0')
    }

    /**
     * A missing required key fails with the key named in the message.
     */
    private fun Properties.required(key: String): String =
        getProperty(key) ?: error("同步清单缺少 $key")

    /**
     * runCatching catches any failure of the atomic move, not just unsupported atomic moves, and
     * retries once with a plain replacing move. A failure of that retry propagates.
     */
    private fun moveIntoPlace(source: Path, target: Path) {
        target.parent?.let(Files::createDirectories)
        runCatching {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        }.onFailure {
            // Fall back to a plain move when an atomic move is not possible.
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    private fun deleteTree(root: Path) {
        // Staging may already be gone; returning early avoids Files.walk failing on a missing
        // root.
        if (!Files.exists(root)) return
        Files.walk(root).use { paths ->
            // Children sort after their parents, so reverse order deletes files before directories.
            paths.sorted(Comparator.reverseOrder()).forEach(Files::deleteIfExists)
        }
    }

    /**
     * The artwork paths are both null or both set, as validateTracks derives the target only from
     * a staged file.
     */
    private data class PendingTrack(
        val track: Track,
        val stagedAudio: Path,
        val targetAudio: Path,
        val stagedArtwork: Path?,
        val targetArtwork: Path?,
    )

    /**
     * MAX_ITEMS bounds tracks, playlists and references per playlist; the byte limits bound
     * extraction and the space checks.
     */
    private companion object {
        const val MANIFEST_ENTRY = "manifest.properties"
        const val MAX_ITEMS = 100_000
        const val MAX_REFERENCES = 1_000_000L
        const val MAX_MANIFEST_BYTES = 16L * 1024 * 1024
        const val MIN_FREE_BYTES = 16L * 1024 * 1024
        const val MAX_ENTRY_BYTES = 4L * 1024 * 1024 * 1024
        const val MAX_ARCHIVE_BYTES = 512L * 1024 * 1024 * 1024
        const val MAX_ARCHIVE_ENTRIES = MAX_ITEMS * 2 + 1
        val AUDIO_EXTENSIONS = setOf("mp3", "flac", "m4a", "aac", "ogg", "opus", "wav", "wma", "ape")
        val ENCRYPTED_MAGIC = "RESONPKG".toByteArray(StandardCharsets.US_ASCII)
    }
}
