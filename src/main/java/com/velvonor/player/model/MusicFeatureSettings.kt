/*
 * Groups every user-adjustable option for AI services, recommendations, floating lyrics, speech,
 * screenshot recognition and temporary storage into one immutable value, where each default is the
 * starting state before the user changes anything.
 */
package com.velvonor.player.model

/**
 * A data class, so settings change only by copy() with the edited field, and equality compares
 * every field. By default there are three connections: one built with no arguments, plus DeepSeek
 * and Doubao. Quotas carry their units in their names, so the 3_600 speech seconds default is one
 * hour.
 */
data class MusicFeatureSettings(
    val connections: List<AiConnection> = listOf(AiConnection(), AiConnection(AiProvider.DeepSeek), AiConnection(AiProvider.Doubao)),
    val assistantProvider: AiProvider = AiProvider.Qwen,
    val visionProvider: AiProvider = AiProvider.Qwen,
    val recommendationsEnabled: Boolean = false,
    val backgroundRecommendations: Boolean = false,
    val intervalHours: Int = 24,
    val recommendationCount: Int = 5,
    val monthlyTokenLimit: Long = 1_000_000,
    val floatingLyrics: Boolean = false,
    val floatingLyricsLocked: Boolean = false,
    val floatingLyricsSize: Int = 24,
    val translationLanguage: String = "中文",
    val lyricDisplay: LyricDisplay = LyricDisplay.Bilingual,
    val bilibiliCookie: String = "",
    val speechApiKey: String = "",
    val speechUrl: String = "wss://dashscope.aliyuncs.com/api-ws/v1/inference",
    val monthlySpeechSeconds: Int = 3_600,
    val screenshotRecognition: ScreenshotRecognition = ScreenshotRecognition.LocalOcr,
    val recommendationMode: RecommendationMode = RecommendationMode.Source,
    val recommendationCooldownDays: Int = 7,
    val temporaryStorageMb: Int = 512,
    val preserveOriginalAudio: Boolean = true,
    val bilibiliFallback: Boolean = true,
    val preferredBilibiliUids: String = "",
    val recommendationsUnmeteredOnly: Boolean = false,
    val assistantWebSearchEnabled: Boolean = true
)
