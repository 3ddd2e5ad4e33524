package com.velvonor.player.model

/**
 * Lists the two recommendation modes, each carrying a display label string.
 */
enum class RecommendationMode(val label: String) {
    Source("歌源推荐 · 不调用模型"),
    Ai("AI 精选"),
}
