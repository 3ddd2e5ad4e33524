package com.velvonor.player.media

import com.velvonor.player.model.BilibiliVideo
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun BilibiliClient.inspect(link: String): BilibiliVideo = withContext(Dispatchers.IO) {
    val raw = Regex("""https?://[^\s<>]+|BV[0-9A-Za-z]{10}""")
        .find(link.trim())?.value ?: error("请输入 B 站视频链接或 BV 号")
    var uri = URI(if (raw.startsWith("BV")) "https://www.bilibili.com/video/$raw" else raw.replaceFirst("http://", "https://"))
    // Follow short-link redirects a bounded number of times
    repeat(5) {
        require(uri.scheme == "https" && BilibiliClient.isPageHost(uri.host) && uri.userInfo == null && uri.port in listOf(-1, 443)) {
            "仅支持 bilibili.com 或 b23.tv 视频链接"
        }
        if (uri.host == "b23.tv") {
            val http = connection(uri.toString())
            try {
                check(http.responseCode in 300..399) { "无法解析 B 站短链接" }
                uri = uri.resolve(http.getHeaderField("Location") ?: error("短链接没有跳转地址"))
            } finally { http.disconnect() }
        }
    }
    require(BilibiliClient.isPageHost(uri.host)) { "短链接跳转到不受支持的地址" }
    val bv = Regex("""BV[0-9A-Za-z]{10}""").find(uri.path)?.value
    val av = Regex("""av(\d+)""").find(uri.path)?.groupValues?.get(1)
    require(bv != null || av != null) { "链接中没有有效 BV/AV 号" }
    val data = json("/x/web-interface/view", bv?.let { mapOf("bvid" to it) } ?: mapOf("aid" to av!!))
    val page = Regex("""(?:^|&)p=(\d+)""").find(uri.rawQuery ?: "")?.groupValues?.get(1)?.toIntOrNull()?.coerceAtLeast(1) ?: 1
    val pages = data.getJSONArray("pages")
    require(page <= pages.length()) { "视频没有第 $page 个分 P" }
    val selected = pages.getJSONObject(page - 1)
    BilibiliVideo(
        bvid = data.getString("bvid"),
        cid = selected.getLong("cid"),
        title = if (pages.length() > 1) selected.optString("part", data.getString("title")) else data.getString("title"),
        owner = data.optJSONObject("owner")?.optString("name").orEmpty(),
        cover = data.optString("pic").replace("http://", "https://").takeIf { it.startsWith("https://") }.orEmpty(),
        duration = selected.optInt("duration", data.optInt("duration")),
        page = page,
    )
}
