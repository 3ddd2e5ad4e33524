/*
 * Turns a free-text music request into a search intent. It lowercases the query, records which
 * entries of three fixed keyword lists occur in it, and derives an optional BPM range. It then
 * strips everything it recognised from the raw text, so the words left over become free keywords.
 */
package com.velvonor.player.model

object SemanticSearchIntentParser {

    private val genreKeywords = listOf(
        "流行", "摇滚", "民谣", "纯音乐", "古典", "说唱", "电音",
        "爵士", "古风", "国风", "蓝调", "金属", "后摇", "轻音乐",
        "acg", "动漫", "原声", "ost", "电子", "朋克", "乡村", "交响"
    )

    private val moodKeywords = listOf(
        "伤感", "难过", "治愈", "欢快", "快乐", "激动", "放松", "宁静",
        "安静", "深情", "忧郁", "燃", "热血", "浪漫", "温柔", "空灵",
        "慵懒", "怀旧", "复古", "想念", "思念"
    )

    private val sceneKeywords = listOf(
        "雨天", "下雨", "跑步", "运动", "健身", "写代码", "编程", "工作",
        "睡眠", "助眠", "失眠", "开车", "自驾", "旅行", "散步", "学习",
        "咖啡", "清晨", "深夜", "黄昏"
    )

    /**
     * Keywords are matched as substrings of the lowercased query. Each result list follows the
     * order of its keyword list, not the order in the query.
     */
    fun parse(rawQuery: String): SemanticSearchQueryIntent {
        val query = rawQuery.trim().lowercase()
        val foundGenres = genreKeywords.filter { query.contains(it) }
        val foundMoods = moodKeywords.filter { query.contains(it) }
        val foundScenes = sceneKeywords.filter { query.contains(it) }

        var bpmRange: IntRange? = null
        val bpmRegex = Regex("""(\d{2,3})\s*bpm""", RegexOption.IGNORE_CASE)
        // The range pattern is checked before the single-value one because the single pattern
        // would also match the trailing "120 bpm" of "100-120 bpm".
        val rangeMatch = Regex("""(\d{2,3})\s*[-–—~～至到]\s*(\d{2,3})\s*bpm""", RegexOption.IGNORE_CASE).find(query)
        val bpmMatch = bpmRegex.find(query)

        // Explicit BPM ranges win, then a single BPM value, then tempo hints in the wording.
        when {
            rangeMatch != null -> {
                // Both ends are clamped to 30..240, so "20-300 bpm" gives 30..240.
                val start = rangeMatch.groupValues[1].toInt().coerceIn(30, 240)
                val end = rangeMatch.groupValues[2].toInt().coerceIn(30, 240)
                bpmRange = start..end
            }
            bpmMatch != null -> {
                val center = bpmMatch.groupValues[1].toIntOrNull() ?: 120
                // A single value becomes a window of plus or minus 15, so "100 bpm" gives 85..115.
                bpmRange = (center - 15)..(center + 15)
            }
            // Tempo words in the query count only when no number followed by bpm was found.
            query.contains("快歌") || query.contains("超燃") || query.contains("节奏感") || query.contains("跑步") || query.contains("健身") -> {
                bpmRange = 120..190
            }
            query.contains("慢歌") || query.contains("催眠") || query.contains("助眠") || query.contains("安静") || query.contains("轻柔") -> {
                bpmRange = 50..88
            }
            query.contains("轻快") || query.contains("散步") || query.contains("放松") -> {
                bpmRange = 95..128
            }
        }

        // Only the range match is cut from the raw text here; a lone "NNN bpm" is stripped by the
        // regex below.
        var remainder = if (rangeMatch != null) rawQuery.replace(rangeMatch.value, " ", ignoreCase = true) else rawQuery
        (foundGenres + foundMoods + foundScenes).forEach { keyword ->
            remainder = remainder.replace(keyword, " ", ignoreCase = true)
        }
        remainder = remainder.replace(Regex("""(?<!\d)\d{2,3}\s*bpm(?![a-z])""", RegexOption.IGNORE_CASE), " ")
        // Each character in this class is removed on its own wherever it appears, not as part of a
        // whole word.
        remainder = remainder.replace(Regex("""[适合的找听些歌一首首曲子音乐想]"""), " ")

        // Tokens shorter than two characters are dropped, which removes empty strings and stray
        // single characters.
        val keywords = remainder.split(Regex("""\s+"""))
            .map { it.trim() }
            .filter { it.length >= 2 }

        return SemanticSearchQueryIntent(
            rawQuery = rawQuery,
            genres = foundGenres,
            moods = foundMoods,
            scenes = foundScenes,
            bpmRange = bpmRange,
            keywords = keywords
        )
    }
}
