/*
 * Declares the transport that sources use for JSON-described requests and for downloads to a file
 * path.
 */
package com.velvonor.player.sources

import java.nio.file.Path
import org.json.JSONObject

/** Network transport used by sources. */
interface SourceNetwork {
    suspend fun request(options: JSONObject): JSONObject

    /**
     * The default maxBytes is 512 MiB, which is 536,870,912 bytes.
     */
    suspend fun download(
        url: String,
        target: Path,
        headers: JSONObject = JSONObject(),
        maxBytes: Long = 512L * 1024L * 1024L
    ): Long
}
