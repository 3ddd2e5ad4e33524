package com.velvonor.player.sources

import com.velvonor.player.features.MusicJsonStore
import com.velvonor.player.model.MusicSourceInfo
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.json.JSONArray
import org.json.JSONObject

suspend fun MusicSourceRegistry.installScript(text: String): MusicSourceInfo {
    require(text.toByteArray().size in 1..2_000_000) { "歌源脚本为空或超过 2 MB" }
    // Runs the script only to read its exported platform name, version and the names of exported
    // functions.
    val raw = evaluate(text, "JSON.stringify({name:module.exports.platform,version:module.exports.version||'',capabilities:Object.keys(module.exports).filter(k=>typeof module.exports[k]==='function')})", false)
    val meta = JSONObject(raw)
    val name = meta.optString("name").trim()
    require(name.isNotBlank() && name.length <= 80 && name != "本地") { "脚本不是有效的 MusicFree 歌源" }
    val capabilities = MusicSourceRegistry.strings(meta.optJSONArray("capabilities")).filter { it in MusicSourceRegistry.METHODS }
    require("search" in capabilities || "getMediaSource" in capabilities) { "歌源缺少搜索或音频解析能力" }
    // The id is derived from the name, so reinstalling a source with the same name replaces it
    // instead of adding a second entry.
    val id = MusicJsonStore.hash(name)
    val current = list()
    // At the limit, only an already installed source may be replaced
    require(current.size < 20 || current.any { it.id == id }) { "最多安装 20 个歌源" }
    Files.createDirectories(directory)
    val temp = Files.createTempFile(directory, ".source-", ".tmp")
    try {
        // The script is written to a temp file in the same directory and then moved over the final
        // path, so a reader never sees a half-written script; the finally block removes the temp
        // file if the write or move fails.
        Files.write(temp, text.toByteArray()); Files.move(temp, scriptPath(id), StandardCopyOption.REPLACE_EXISTING)
    } finally { Files.deleteIfExists(temp) }
    val source = MusicSourceInfo(id, name, meta.optString("version").take(40), true, capabilities)
    // The replaced entry is dropped and the new one appended at the end.
    store.update { it.put("musicSources", JSONArray(current.filterNot { s -> s.id == id }.map { s -> MusicSourceRegistry.encode(s) } + MusicSourceRegistry.encode(source))) }
    return source
}
