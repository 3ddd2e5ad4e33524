package com.velvonor.player.ai

import com.velvonor.player.model.AssistantUsage
import org.json.JSONObject

/** A chat-completion reply: the assistant message (which may carry tool calls) and its token usage. */
data class AiReply(val message: JSONObject, val usage: AssistantUsage)
