/*
 * Holds the music assistant's whole state as one immutable value: conversation messages, task
 * progress, usage, recommendations with their feedback and history, sessions, sources and pending
 * requests. Every field has a default, so the no-argument constructor yields an empty starting
 * state.
 */
package com.velvonor.player.model

/**
 * As a data class, a change is made through copy, which returns a new instance; screenshotDraft
 * and pendingAudioDeletion stay null until set.
 */
data class MusicAssistantState(
    val messages: List<AssistantMessage> = emptyList(),
    val task: MusicTaskStatus = MusicTaskStatus(),
    val usage: AssistantUsage = AssistantUsage(),
    val recommendations: RecommendationBatch = RecommendationBatch(),
    val tasks: List<MusicTaskEntry> = emptyList(),
    val speechSeconds: Int = 0,
    val sessions: List<AssistantSession> = emptyList(),
    val currentSessionId: String = "",
    val sources: List<MusicSourceInfo> = emptyList(),
    val origins: Map<String, MediaOrigin> = emptyMap(),
    val actions: List<AssistantAction> = emptyList(),
    val recommendationFeedback: Map<String, RecommendationFeedback> = emptyMap(),
    val audioBpms: Map<String, Int> = emptyMap(),
    val screenshotDraft: ScreenshotImportDraft? = null,
    val pendingAudioDeletion: AudioDeletionRequest? = null,
    val recommendationHistory: List<RecommendationHistoryItem> = emptyList(),
    val releasedDownloadIds: Set<String> = emptySet(),
    val assistantTaskId: String = "",
)
