/*
 * Turns a list of tracks into six 0–100 style taste scores and a matching persona text, using only
 * the tracks and the like set passed in. analyze makes a single pass that counts artists,
 * favourites and keyword-category hits. It converts those counts into ratios over the track count,
 * then into clamped integer scores. An ordered threshold cascade picks one of five fixed persona
 * texts, and everything is returned as a TastePersona. The object holds no state between calls, so
 * calls may come in any order.
 */
package com.velvonor.player.model

/**
 * 音乐性格诊断引擎 (Taste Analytics Engine)
 * 在本地解析曲目、收藏与关键词特征，构建个人品味维度雷达图
 */
object TasteAnalyticsEngine {

    fun analyze(
        tracks: List<Track>,
        feedbackLikes: Set<String> = emptySet(),
        feedbackDislikes: Set<String> = emptySet()
    ): TastePersona {
        // An empty list returns a fixed persona with Balanced dimensions, which also keeps every
        // later division by totalTracks away from zero.
        if (tracks.isEmpty()) {
            return TastePersona(
                title = "初遇拾音人",
                subtitle = "音乐宇宙尚待探索",
                summary = "曲库还处于纯净状态，导入本地歌曲或搜索心仪旋律后，专属的品味雷达将随旋律绽放。",
                dimensions = TasteDimensions.Balanced,
                topArtists = emptyList(),
                dominantVibe = "静谧",
                totalTracksAnalyzed = 0
            )
        }

        val totalTracks = tracks.size
        val artistCounter = mutableMapOf<String, Int>()
        var favoritesCount = 0
        var retroHit = 0
        var modernPopHit = 0
        var indieHit = 0
        var emotionalHit = 0

        // 预设高判别力流派关键词库
        val retroKeywords = setOf("经典", "老歌", "80s", "90s", "重金属", "原声", "live", "现场", "交响", "协奏", "古典", "民谣")
        val modernPopKeywords = setOf("remix", "feat", "pop", "流行", "舞曲", "edm", "trap", "hiphop", "说唱", "电音")
        val indieKeywords = setOf("独立", "纯音乐", "instrumental", "ost", "ambient", "氛围", "后摇", "acg", "同人", "东方")
        val emotionalKeywords = setOf("伤感", "温柔", "治愈", "吉他", "钢琴", "安静", "孤独", "晚安", "失眠", "想念", "蓝调")

        for (track in tracks) {
            // 1. 歌手分布统计
            val artistName = track.artist.trim()
            // Tracks with a blank or missing artist add nothing to the artist counts, so
            // topArtists can hold fewer than five names and diversityRatio can drop.
            if (artistName.isNotBlank() && !track.isMissingArtist()) {
                artistCounter[artistName] = (artistCounter[artistName] ?: 0) + 1
            }

            // 2. 红心及正反馈统计
            if (track.isFavorite || feedbackLikes.contains(track.id)) {
                // A track counts once even when it is both a favourite and in feedbackLikes.
                favoritesCount++
            }

            // 3. 关键词综合扫描统计
            val searchText = (track.title + " " + track.artist + " " + track.album).lowercase()
            // The text is lowercased before matching, so "Remix" matches "remix". Each category
            // adds at most one hit per track, however many of its keywords appear.
            if (retroKeywords.any { searchText.contains(it) }) retroHit++
            if (modernPopKeywords.any { searchText.contains(it) }) modernPopHit++
            if (indieKeywords.any { searchText.contains(it) }) indieHit++
            if (emotionalKeywords.any { searchText.contains(it) }) emotionalHit++
        }

        // 提取前五名核心歌手
        val topArtists = artistCounter.entries
            .sortedByDescending { it.value }
            .take(5)
            .map { it.key }

        // 歌手多样性指数 (不同歌手数 / 曲目总数)
        val uniqueArtistCount = artistCounter.size
        // Example: 10 tracks by 4 distinct counted artists give 4 / 10 = 0.4.
        val diversityRatio = if (totalTracks > 0) (uniqueArtistCount.toFloat() / totalTracks).coerceIn(0f, 1f) else 0.5f

        // 计算各维度最终得分 (基础基准分 + 基于特征的加偏修正，范围 25-98)
        val popVibrance = (40 + (modernPopHit.toFloat() / totalTracks) * 150 + topArtists.size * 3).toInt().coerceIn(30, 95)
        // Example: 2 retro hits in 10 tracks give 35 + 0.2 × 160 = 67. toInt truncates before the
        // clamp.
        val retroNostalgia = (35 + (retroHit.toFloat() / totalTracks) * 160).toInt().coerceIn(25, 95)
        val indieExploration = ((indieHit.toFloat() / totalTracks) * 160 + diversityRatio * 40 + 25).toInt().coerceIn(30, 96)
        // Example: all tracks liked and no emotional hits give 45 + 60 = 105, which is clamped to
        // 98.
        val emotionalResonance = ((favoritesCount.toFloat() / totalTracks) * 60 + (emotionalHit.toFloat() / totalTracks) * 120 + 45).toInt().coerceIn(35, 98)
        // With no pop hits the score is 30 + 0.4 × 70 = 58. With 3 pop hits in 10 tracks it is 30
        // + (3.6 + 4) / 10 × 70 = 83.2, which becomes 83.
        val rhythmicEnergy = (30 + (modernPopHit * 1.2f + totalTracks * 0.4f) / totalTracks * 70).toInt().coerceIn(30, 95)
        // Example: a ratio of 0.4 and 4 top artists give 28 + 20 + 15 = 63.
        val genreSpectrum = (diversityRatio * 70 + topArtists.size * 5f + 15).toInt().coerceIn(35, 98)

        val dimensions = TasteDimensions(
            popVibrancy = popVibrance,
            retroNostalgia = retroNostalgia,
            indieExploration = indieExploration,
            emotionalResonance = emotionalResonance,
            rhythmicEnergy = rhythmicEnergy,
            genreDiversity = genreSpectrum
        )

        // 按维度得分匹配性格画像
        val (mainTitle, subtitle, summary, vibe) = when {
            // Branches are tested in order and the first match wins. A library meeting this rule
            // and the rhythm rule gets this persona.
            emotionalResonance >= 78 && retroNostalgia >= 65 -> 
                Quad(
                    first = "光影留声机",
                    second = "在岁月的和弦里寻找心跳共振",
                    third = "你的曲库充满了温热的情感底色与时光故事。比起快餐旋律，你更容易被有年代感与叙事厚度的编曲击中，每一段旋律都是私藏的情绪胶片。",
                    fourth = "怀旧深情"
                )
            rhythmicEnergy >= 75 && popVibrance >= 70 -> 
                Quad(
                    first = "都市律动先锋",
                    second = "节拍是你的多巴胺加速器",
                    third = "你热爱充满张力与动态的律动，电子、现代流行与澎湃鼓点是你的能量源泉。只要音乐响起，日常的每个步伐都自带节拍器与电影感。",
                    fourth = "活力澎湃"
                )
            indieExploration >= 75 && genreSpectrum >= 70 -> 
                Quad(
                    first = "隐世声音猎手",
                    second = "在小众与纯粹中捕获独家共鸣",
                    third = "你拥有极其敏锐的听觉雷达与不受潮流束缚的独立品味。小众厂牌、纯乐氛围或冷门原声在你的曲库中闪闪发光，拒绝千篇一律的同质化流行。",
                    fourth = "灵动纯粹"
                )
            // This branch is reached only when all three combined rules above have failed.
            emotionalResonance >= 75 -> 
                Quad(
                    first = "深夜白日梦想家",
                    second = "借音乐构筑属于自己的静谧避难所",
                    third = "你的音乐品味如同一杯温热的咖啡，偏爱能够慰藉心弦的抒情篇章与细腻旋律。在喧嚣的世界中，耳机内流淌的声线是你与内心对话的最佳桥梁。",
                    fourth = "温柔治愈"
                )
            else -> 
                Quad(
                    first = "全域沉浸听觉家",
                    second = "兼容并蓄的音乐全能杂食家",
                    third = "你的音乐宇宙广阔而自由，流行、古典、独立、律动皆能在你的播放队列中和谐共鸣。不拘泥于特定标签，只要打动双耳便是好歌。",
                    fourth = "丰富多元"
                )
        }

        // totalTracksAnalyzed counts every input track, including those skipped for having no
        // artist.
        return TastePersona(
            title = mainTitle,
            subtitle = subtitle,
            summary = summary,
            dimensions = dimensions,
            topArtists = topArtists,
            dominantVibe = vibe,
            totalTracksAnalyzed = totalTracks
        )
    }

    /**
     * As a data class, Quad supplies component1–component4, which the when result destructures
     * into four values.
     */
    private data class Quad(
        val first: String,
        val second: String,
        val third: String,
        val fourth: String
    )
}
