package com.velvonor.player.model

/** One chat message; role is "user" or "assistant", model names the model that replied. */
data class AssistantMessage(
    val role: String,
    val content: String,
    val model: String? = null,
)

/** Something the assistant offers the user to do, such as playing a track or opening a page. */
data class AssistantAction(
    val id: String,
    val kind: String,
    val target: String,
    val label: String,
)

/** The current daily recommendation batch: when it was made, its tracks and why each was picked. */
data class RecommendationBatch(
    val createdAt: Long = 0,
    val trackIds: List<String> = emptyList(),
    val reasons: Map<String, String> = emptyMap(),
    val createdDate: String = "",
)
