/*
 * Runs one tool call by name: both web tools need webEnabled and run inside an assistant step, and
 * any other name goes to assistant.execute.
 */
package com.velvonor.player.features

import com.velvonor.player.model.AiConnection
import org.json.JSONObject

internal suspend fun toolResult(
            name: String?,
            webEnabled: Boolean,
            assistant: JvmMusicAssistant,
            args: JSONObject,
            canDelete: Boolean,
            activeConnection: AiConnection,
            message: String
        ): String = when (name) {
            "web_search" -> {
                // With web access off, this throws IllegalStateException and no search is run.
                if (!webEnabled) error("本轮未启用网页检索")
                assistant.step("搜索网页", "assistant_web") {
                    webSearchResult(assistant, args, activeConnection, message)
                }!!
            }

            "web_fetch" -> {
                if (!webEnabled) error("本轮未启用网页检索")
                // The !! throws if the step yields null, so the result is always a non-null
                // String.
                assistant.step("读取网页", "assistant_web") { webFetchResult(assistant, args, activeConnection) }!!
            }

            else -> assistant.execute(name!!, args, canDelete)
        }
