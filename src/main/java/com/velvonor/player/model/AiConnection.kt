package com.velvonor.player.model

/**
 * The AI services the assistant can talk to, each with its OpenAI-compatible base URL, default
 * model and the label shown in settings.
 */
enum class AiProvider(val label: String, val url: String, val defaultModel: String) {
    /**
     * label is what settings show; url and defaultModel only seed a new AiConnection and can be
     * changed there.
     */
    Qwen("通义千问", "https://dashscope.aliyuncs.com/compatible-mode/v1", "qwen-plus"),
    DeepSeek("DeepSeek", "https://api.deepseek.com/v1", "deepseek-chat"),
    Doubao("豆包", "https://ark.cn-beijing.volces.com/api/v3", "doubao-seed-1-6-250615"),
}

/**
 * One configured AI service; configured is true once an HTTPS address, a model and a key are set.
 */
data class AiConnection(
    val provider: AiProvider = AiProvider.Qwen,
    val baseUrl: String = provider.url,
    val model: String = provider.defaultModel,
    val apiKey: String = "",
    val vision: Boolean = provider != AiProvider.DeepSeek,
) {
    /**
     * The address is trimmed for the https test only; the model and key each need just one
     * non-space character.
     */
    val configured: Boolean
        get() = baseUrl.trim().startsWith("https://") && model.isNotBlank() && apiKey.isNotBlank()
}

/** An image attached to an assistant request, as the encoded file bytes. */
class AiImage(val bytes: ByteArray, val mimeType: String = "image/jpeg")

/** The legacy single DeepSeek setting, migrated into a connection on first load. */
data class DeepSeekConfig(
    val baseUrl: String = AiProvider.DeepSeek.url,
    val model: String = AiProvider.DeepSeek.defaultModel,
    val apiKey: String = "",
) {
    /**
     * Unlike AiConnection.configured, any non-blank address counts here, with or without https.
     */
    val isConfigured: Boolean
        get() = baseUrl.isNotBlank() && model.isNotBlank() && apiKey.isNotBlank()
}

data class DeepSeekTestResult(val success: Boolean, val message: String)
