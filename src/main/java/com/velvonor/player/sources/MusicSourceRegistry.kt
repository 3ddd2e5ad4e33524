/*
 * Keeps a persisted catalogue of JavaScript music sources and routes search, details, playback,
 * lyrics and chart requests to them. Each script is stored as a file named after the hash of its
 * declared platform name, and its metadata sits in the shared JSON store under "musicSources".
 * list() is the only reader of that array, and enable, remove and installScript rebuild it from
 * list(). Scripts run through evaluate, which caps each run at 25 seconds. call() admits only
 * methods that are in the METHODS whitelist and were recorded as capabilities at install time.
 */
package com.velvonor.player.sources

import com.velvonor.player.features.MusicJsonStore
import com.velvonor.player.model.LyricsFetchResult
import com.velvonor.player.model.MusicSourceInfo
import com.velvonor.player.model.SourceSong
import com.velvonor.player.model.Track
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Semaphore
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Callers and scripts share one instance: network serves both installUrl and lyrics, and evaluate
 * passes this registry to evaluateScript.
 */
class MusicSourceRegistry(
    private val store: MusicJsonStore,
    val network: SourceNetwork = PublicSourceNetwork(),
) {
    /**
     * Holds one file per installed source, named "<id>.js"; see scriptPath.
     */
    private val directory = store.directory.resolve("sources")

    /**
     * Entries that are not objects, or whose id is not 64 lowercase hex characters, are silently
     * skipped, and a missing "enabled" flag reads as true.
     */
    fun list(): List<MusicSourceInfo> {
        val array = store.read().optJSONArray("musicSources") ?: return emptyList()
        return (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            val id = item.optString("id")
            if (!id.matches(Regex("[a-f0-9]{64}"))) return@mapNotNull null
            MusicSourceInfo(
                id = id,
                name = item.optString("name"),
                version = item.optString("version"),
                enabled = item.optBoolean("enabled", true),
                capabilities = item.optJSONArray("capabilities").strings(),
            )
        }
    }

    /**
     * Runs the script parsing and file writing on the IO dispatcher.
     */
    suspend fun install(text: String): MusicSourceInfo = withContext(Dispatchers.IO) {
        installScript(text)
    }

    /** Installs a public http(s) script URL or multi-plugin subscription JSON. */
    suspend fun installUrl(url: String): List<MusicSourceInfo> {
        // The URL goes through PublicSourceNetwork.publicUrl before the request, and any status
        // outside 2xx aborts the whole import.
        val response = network.request(JSONObject().put("url", PublicSourceNetwork.publicUrl(url)))
        val status = response.optInt("status")
        if (status !in 200..299) error("歌源地址读取失败")
        val body = response.getString("body")
        // A body that does not start with "{" or "[" after leading whitespace is treated as a
        // single plain script.
        if (!body.trimStart().startsWith("{") && !body.trimStart().startsWith("[")) {
            return listOf(install(body))
        }
        // Accepts either an object with a "plugins" array or a bare array; an object without
        // "plugins" falls through to JSONArray(body), which fails and so raises the subscription
        // error.
        val manifest = runCatching { JSONObject(body) }.getOrNull()
        val plugins = manifest?.optJSONArray("plugins") ?: runCatching { JSONArray(body) }.getOrNull()
            ?: error("订阅 JSON 需要 plugins 数组")
        // Subscriptions with 1 to 20 entries are accepted; an empty list is rejected too.
        require(plugins.length() in 1..20) { "一次最多导入 20 个歌源" }
        return (0 until plugins.length()).map { index ->
            val plugin = plugins.get(index)
            // Each entry is either a URL string or an object with a "url" field. A failure on any
            // entry stops the loop, but sources installed before it stay installed.
            val pluginUrl = if (plugin is String) plugin else (plugin as JSONObject).getString("url")
            val sourceResponse = network.request(JSONObject().put("url", PublicSourceNetwork.publicUrl(pluginUrl)))
            val pluginStatus = sourceResponse.optInt("status")
            if (pluginStatus !in 200..299) error("订阅中的歌源读取失败")
            install(sourceResponse.getString("body"))
        }
    }

    /**
     * Unlike ensureBuiltinSources, a missing resource or a failing install only drops that script
     * from the result instead of aborting.
     */
    suspend fun installBuiltinSources(): List<MusicSourceInfo> = withContext(Dispatchers.IO) {
        BUILTIN_SCRIPTS.mapNotNull { fileName ->
            val script = loadBuiltinScript(fileName) ?: return@mapNotNull null
            try { install(script) } catch (_: Exception) { null }
        }
    }

    /** Installs bundled sources once, skipping those the user removed or already has by name. */
    suspend fun ensureBuiltinSources() = withContext(Dispatchers.IO) {
        val root = store.read()
        // Version 2 marks the bundled set as handled, so later calls return without touching
        // anything.
        if (root.optInt("builtinSourcesVersion") >= 2) return@withContext
        val fresh = !root.has("musicSources")
        // A store that has never held "musicSources" gets every bundled script. An existing store
        // only gets the two listed here.
        val builtinFiles = if (fresh) BUILTIN_SCRIPTS else listOf("qq.js", "archive.js")
        val removed = root.optJSONArray("removedBuiltinSources").strings().toSet()
        builtinFiles.forEach { fileName ->
            val script = loadBuiltinScript(fileName) ?: error("缺少内置歌源：$fileName")
            // Evaluated with canRequest false just to read the declared platform name.
            val name = JSONObject(evaluate(script, "JSON.stringify({name:module.exports.platform})", false))
                .getString("name")
            // Removal records the id, which is hash(name), so hashing the name here matches what
            // remove stored and keeps a deleted bundled source from returning.
            if (MusicJsonStore.hash(name) !in removed && list().none { it.name == name }) {
                install(script)
            }
        }
        // Written only after the loop completes; a missing resource throws first, so the whole
        // step is retried on the next call.
        store.update { it.put("builtinSourcesVersion", 2) }
    }

    /**
     * Rewrites the array from list(), so entries that list() skipped are dropped from the store by
     * this write.
     */
    fun enable(id: String, enabled: Boolean) {
        val sources = list()
        require(sources.any { it.id == id }) { "歌源不存在" }
        store.update { root ->
            root.put(
                "musicSources",
                JSONArray(
                    sources.map { source ->
                        source.copy(enabled = if (source.id == id) enabled else source.enabled)
                            .encode()
                    },
                ),
            )
        }
    }

    /**
     * The id is appended to "removedBuiltinSources" for every source, bundled or not, and
     * distinct() keeps repeated removals from duplicating it.
     */
    fun remove(id: String) {
        val sources = list()
        require(sources.any { it.id == id }) { "歌源不存在" }
        store.update { root ->
            val remaining = sources.filterNot { it.id == id }
            root.put("musicSources", JSONArray(remaining.map { it.encode() }))
            root.put("removedBuiltinSources", JSONArray((root.optJSONArray("removedBuiltinSources").strings() + id).distinct()))
        }
        // The script file is deleted after the store update, so the metadata is gone even if this
        // delete fails.
        Files.deleteIfExists(scriptPath(id))
    }

    suspend fun search(query: String, limit: Int = 40): List<SourceSong> {
        require(query.isNotBlank()) { "请输入歌曲或歌手" }
        // One semaphore with three permits is shared by all per-source searches of this call and
        // handed to searchOutcome.
        val gate = Semaphore(3)
        val results = coroutineScope {
            list().filter { it.enabled && "search" in it.capabilities }.map { source ->
                async {
                    searchOutcome(gate, source, query)
                }
            }.awaitAll()
        }
        val songs = results.flatMap { it.first }
        // Each outcome pairs the songs found with a failure text, where a blank text means that
        // source succeeded.
        val failures = results.map { it.second }.filter(String::isNotBlank)
        // Fails only when nothing was found and at least one source reported a failure; no results
        // with no failures returns an empty list.
        if (songs.isEmpty() && failures.isNotEmpty()) {
            error("这些歌源查询未完成，请检查插件或网络：${failures.joinToString("、")}")
        }
        // Interleave results round-robin across sources.
        val groups = songs.distinctBy { "${it.sourceId}:${it.id}" }.groupBy { it.sourceId }.values.toList()
        // Example: groups [a1,a2,a3] and [b1] give a1,b1,a2,a3, so no single source fills the
        // first places before limit trims.
        val interleaved = (0 until (groups.maxOfOrNull { it.size } ?: 0)).flatMap { index ->
            groups.mapNotNull { group -> group.getOrNull(index) }
        }
        return interleaved.take(limit)
    }

    /**
     * Up to four distinct artists are searched, or three generic terms when the list is empty, and
     * each search may return up to limit songs.
     */
    suspend fun recommendations(artists: List<String>, limit: Int): List<SourceSong> {
        val songs = ArrayList<SourceSong>()
        (artists.distinct().ifEmpty { listOf("热歌", "流行", "经典") })
            .take(4)
            .forEach { artist -> songs += search(artist, limit) }
        // Charts are used only when every search came back empty, and each capable enabled source
        // adds its first chart.
        if (songs.isEmpty()) {
            list().filter {
                it.enabled && "getTopLists" in it.capabilities && "getTopListDetail" in it.capabilities
            }.forEach { source ->
                val top = asArray(call(source.id, "getTopLists", JSONArray())).optJSONObject(0)
                // Uses the first entry of the first group's "data" array when present, otherwise
                // the group object itself.
                val list = top?.optJSONArray("data")?.optJSONObject(0) ?: top
                if (list != null) songs += parseSongs(source.id, call(source.id, "getTopListDetail", JSONArray().put(list)))
            }
        }
        // Duplicates by source and song id are dropped before trimming to limit.
        return songs.distinctBy { "${it.sourceId}:${it.id}" }.take(limit)
    }

    suspend fun details(song: SourceSong): SourceSong {
        val source = list().firstOrNull { it.id == song.sourceId }
            ?: error("歌源已卸载")
        if ("getMusicInfo" !in source.capabilities) return song
        // The stored raw JSON is passed back to the script, and the keys returned by the script
        // overwrite the matching raw keys in merged.
        val result = call(song.sourceId, "getMusicInfo", JSONArray().put(JSONObject(song.raw)))
        val merged = JSONObject(song.raw)
        if (result is JSONObject) result.keys().forEach { key -> merged.put(key, result.get(key)) }
        return parseSong(song.sourceId, merged) ?: error("歌源返回的歌曲信息不完整")
    }

    suspend fun media(song: SourceSong): JSONObject {
        val source = list().firstOrNull { it.id == song.sourceId && it.enabled }
            ?: error("歌源已停用或卸载")
        val result = if ("getMediaSource" in source.capabilities) {
            call(song.sourceId, "getMediaSource", JSONArray().put(JSONObject(song.raw)).put("high"))
        } else JSONObject().put("url", JSONObject(song.raw).optString("url"))
        val media = when (result) {
            is JSONObject -> result
            is String -> JSONObject().put("url", result)
            else -> error("歌源未提供可用的完整音频")
        }
        // The return value is discarded, so the media keeps its original url; only an exception
        // from this call stops the return.
        PublicSourceNetwork.publicUrl(media.getString("url"))
        return media
    }

    suspend fun lyrics(song: SourceSong): String? {
        val source = list().firstOrNull { it.id == song.sourceId } ?: return null
        val result = if ("getLyric" in source.capabilities) {
            call(song.sourceId, "getLyric", JSONArray().put(JSONObject(song.raw)))
        } else {
            JSONObject(song.raw)
        }
        (result as? JSONObject)?.optString("rawLrc")?.takeIf(String::isNotBlank)?.let { return it.take(300_000) }
        val lrc = (result as? JSONObject)?.optString("lrc")
        // Otherwise an http(s) "lrc" value is fetched, and only an exact 200 status yields its
        // body; any other value gives null.
        return if (lrc?.startsWith("https://") == true || lrc?.startsWith("http://") == true) {
            network.request(JSONObject().put("url", lrc)).takeIf { it.optInt("status") == 200 }?.optString("body")
        } else null
    }

    /** Looks up lyrics for the given track. */
    suspend fun findLyrics(track: Track): LyricsFetchResult? = coroutineScope {
        // findLyricsFor runs inside this coroutine scope, so any children it starts finish before
        // the result is returned.
        findLyricsFor(track)
    }

    /** Runs one whitelisted source method. */
    suspend fun call(id: String, method: String, args: JSONArray): Any? {
        // Checked in three layers: the global whitelist, an enabled installed source, and the
        // capabilities recorded for that source at install.
        require(method in METHODS) { "歌源操作不支持" }
        val source = list().firstOrNull { it.id == id && it.enabled }
            ?: error("歌源已停用或卸载")
        require(method in source.capabilities) { "歌源未实现该功能：$method" }
        val path = scriptPath(id)
        // The file must be a regular file reached without following symlinks and at most
        // MAX_SCRIPT_BYTES.
        require(Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) && Files.size(path) <= MAX_SCRIPT_BYTES) {
            "歌源文件缺失或过大"
        }
        // The method name is JSON-quoted, and the argument array is spliced in as JSON and spread.
        // Example: args ["x",1] becomes (..."x",1]-style spread of ["x",1]. An undefined result
        // becomes null.
        val script = """
            JSON.stringify(await module.exports[${JSONObject.quote(method)}](...$args) ?? null)
        """.trimIndent()
        // The script is read from disk on every call and evaluated with requests allowed. The JSON
        // result is parsed back into a value, with JSON null mapped to Kotlin null.
        return JSONTokener(evaluate(String(Files.readAllBytes(path)), script, true)).nextValue()
            .let { if (it == JSONObject.NULL) null else it }
    }

    private suspend fun installScript(text: String): MusicSourceInfo {
        // The limit counts UTF-8 bytes, not characters, and it matches MAX_SCRIPT_BYTES.
        require(text.toByteArray().size in 1..2_000_000) { "歌源脚本为空或超过 2 MB" }
        // Metadata is read without network access: the platform name, the version (empty if
        // missing), and every exported function name.
        val raw = evaluate(text, "JSON.stringify({name:module.exports.platform,version:module.exports.version||'',capabilities:Object.keys(module.exports).filter(k=>typeof module.exports[k]==='function')})", false)
        val meta = JSONObject(raw)
        val name = meta.optString("name").trim()
        // The name must be non-blank, at most 80 characters, and not the reserved local label.
        require(name.isNotBlank() && name.length <= 80 && name != "本地") { "脚本不是有效的 MusicFree 歌源" }
        val capabilities = meta.optJSONArray("capabilities").strings().filter { it in MusicSourceRegistry.METHODS }
        require("search" in capabilities || "getMediaSource" in capabilities) { "歌源缺少搜索或音频解析能力" }
        // The id is derived from the name, so reinstalling a script with the same platform name
        // replaces the earlier one.
        val id = MusicJsonStore.hash(name)
        val current = list()
        // At the limit, only an already installed source may be replaced
        require(current.size < 20 || current.any { it.id == id }) { "最多安装 20 个歌源" }
        Files.createDirectories(directory)
        // The script is written to a temporary file in the same directory and then moved over the
        // target. After a successful move the finally block has nothing left to delete.
        val temp = Files.createTempFile(directory, ".source-", ".tmp")
        try {
            Files.write(temp, text.toByteArray()); Files.move(temp, scriptPath(id), StandardCopyOption.REPLACE_EXISTING)
        } finally { Files.deleteIfExists(temp) }
        val source = MusicSourceInfo(id, name, meta.optString("version").take(40), true, capabilities)
        // Any previous entry with this id is removed and the new one is appended at the end of the
        // array.
        store.update { it.put("musicSources", JSONArray(current.filterNot { s -> s.id == id }.map { s -> s.encode() } + source.encode())) }
        return source
    }

    private suspend fun evaluate(script: String, expression: String, canRequest: Boolean): String {
        // 25,000 ms; exceeding it throws the coroutine timeout exception from withTimeout.
        return withTimeout(25_000) {
            evaluateScript(this@MusicSourceRegistry, script, expression, canRequest)
        }
    }

    private fun scriptPath(id: String): Path {
        // Restricting ids to 64 lowercase hex characters keeps the resolved path a plain file name
        // inside the sources directory.
        require(id.matches(Regex("[a-f0-9]{64}"))) { "歌源标识无效" }
        return directory.resolve("$id.js")
    }

    companion object {
        const val MAX_SCRIPT_BYTES = 2_000_000
        /**
         * All eight method names a script may export and have called; install filters capabilities
         * against this set.
         */
        val METHODS = setOf(
            "search",
            "getMediaSource",
            "getMusicInfo",
            "getLyric",
            "getAlbumInfo",
            "getMusicSheetInfo",
            "getTopLists",
            "getTopListDetail",
        )
        val BUILTIN_SCRIPTS = listOf("netease.js", "kuwo.js", "kugou.js", "qq.js", "archive.js")

        /**
         * Loaded from the classpath on first use and then cached; a missing resource throws on
         * every access attempt.
         */
        internal val cryptoScript: String by lazy {
            MusicSourceRegistry::class.java.classLoader
                ?.getResourceAsStream("music-source/crypto-js-4.2.0.js")
                ?.bufferedReader()
                ?.use { it.readText() }
                ?: error("应用缺少 crypto-js 运行资源")
        }

        /**
         * Returns null when the named bundled script is not on the classpath.
         */
        fun loadBuiltinScript(name: String): String? = MusicSourceRegistry::class.java.classLoader
            ?.getResourceAsStream("music-source/builtin/$name")
            ?.bufferedReader()
            ?.use { it.readText() }

        // JS prelude giving source scripts module, console, crypto, axios, qs, require and fetch.
        internal val SHIM = """
            var global = typeof globalThis !== 'undefined' ? globalThis : this;
            var module={exports:{}}; var exports=module.exports;
            if(!global.console) global.console={log:function(){},warn:function(){},error:function(){}};
            global.btoa=__sourceBtoa; global.atob=__sourceAtob;
            global.crypto={getRandomValues:function(array){var raw=global.atob(__sourceRandom(array.byteLength));var b=new Uint8Array(array.buffer,array.byteOffset,array.byteLength);for(var i=0;i<b.length;i++)b[i]=raw.charCodeAt(i);return array}};
            async function __sourceRequestFn(config) {
              if(typeof config==='string') config={url:config};
              config=Object.assign({method:'GET'},config||{});
              if(config.params) {
                var q=Object.keys(config.params).map(k=>encodeURIComponent(k)+'='+encodeURIComponent(config.params[k])).join('&');
                config.url+=(config.url.includes('?')?'&':'?')+q;
              }
              if(config.data!==undefined) config.body=typeof config.data==='string'?config.data:JSON.stringify(config.data);
              var r=JSON.parse(await __sourceRequest(JSON.stringify(config)));
              var data=r.body; if(config.responseType!=='text') {try{data=JSON.parse(data)}catch(e){}}
              var result={data:data,status:r.status,headers:r.headers};
              if(r.status<200||r.status>=300) {var e=new Error('歌源 HTTP '+r.status);e.response=result;throw e;}
              return result;
            }
            var __sourceAxiosFn=function(config){return __sourceRequestFn(config)};
            __sourceAxiosFn.request=__sourceRequestFn;
            __sourceAxiosFn.get=(url,config)=>__sourceRequestFn(Object.assign({},config||{},{url:url,method:'GET'}));
            __sourceAxiosFn.post=(url,data,config)=>__sourceRequestFn(Object.assign({},config||{},{url:url,data:data,method:'POST'}));
            __sourceAxiosFn.create=(defaults)=>{var a=c=>__sourceRequestFn(Object.assign({},defaults,c));a.get=(u,c)=>a(Object.assign({},c,{url:u,method:'GET'}));a.post=(u,d,c)=>a(Object.assign({},c,{url:u,data:d,method:'POST'}));return a};
            __sourceAxiosFn.all=Promise.all.bind(Promise);
            global.axios=__sourceAxiosFn;
            var __sourceQs={
              stringify:function(o){return Object.keys(o).map(k=>encodeURIComponent(k)+'='+encodeURIComponent(o[k])).join('&')},
              parse:function(s){return s.split('&').reduce((o,p)=>{var a=p.split('=');o[decodeURIComponent(a.shift())]=decodeURIComponent(a.join('='));return o},{})}
            };
            global.qs=__sourceQs;
            global.require=function(name) {
              if(name==='axios')return global.axios;
              if(name==='crypto-js')return (typeof __cryptoModule!=='undefined'?__cryptoModule.exports:undefined);
              if(name==='qs')return global.qs;
              throw new Error('暂不支持插件依赖 '+name+'；请使用已打包依赖的 MusicFree 源');
            };
            global.fetch=async function(url,options){var r=await __sourceRequestFn(Object.assign({},options||{},{url:url,responseType:'text'}));return {ok:r.status>=200&&r.status<300,status:r.status,text:async()=>r.data,json:async()=>JSON.parse(r.data)}};
        """.trimIndent()

        /**
         * Unwraps results that come as a bare array or as an object holding "data" or "musicList";
         * anything else gives an empty array.
         */
        fun asArray(value: Any?): JSONArray = when (value) {
            is JSONArray -> value
            is JSONObject -> value.optJSONArray("data") ?: value.optJSONArray("musicList") ?: JSONArray()
            else -> JSONArray()
        }

        fun parseSongs(source: String, value: Any?): List<SourceSong> {
            val songs = asArray(value)
            // Reads at most the first 100 entries and skips non-objects and incomplete songs.
            return (0 until songs.length().coerceAtMost(100)).mapNotNull { index ->
                songs.optJSONObject(index)?.let { parseSong(source, it) }
            }
        }

        /**
         * id, title and artist are required after trimming, where id is cut but not trimmed.
         * Example: duration 245.9 becomes 245, and -3 becomes 0.
         */
        fun parseSong(source: String, value: JSONObject): SourceSong? {
            val id = value.optString("id").take(180)
            val title = value.optString("title").trim().take(180)
            val artist = value.optString("artist").trim().take(180)
            if (id.isBlank() || title.isBlank() || artist.isBlank()) return null
            return SourceSong(
                sourceId = source,
                id = id,
                title = title,
                artist = artist,
                album = value.optString("album").take(180),
                albumId = value.optString("albumId").take(180),
                durationSeconds = value.optDouble("duration", 0.0).toInt().coerceIn(0, 86_400),
                artwork = value.optString("artwork").take(3000),
                version = value.optString("versionName", value.optString("version")).take(80),
                raw = value.toString(),
            )
        }

        /**
         * Treats a missing array as empty.
         */
        private fun JSONArray?.strings(): List<String> =
            if (this == null) emptyList() else (0 until length()).map { optString(it) }

        /**
         * Writes the same five fields that list() reads back.
         */
        private fun MusicSourceInfo.encode(): JSONObject = JSONObject()
            .put("id", id)
            .put("name", name)
            .put("version", version)
            .put("enabled", enabled)
            .put("capabilities", JSONArray(capabilities))
    }
}
