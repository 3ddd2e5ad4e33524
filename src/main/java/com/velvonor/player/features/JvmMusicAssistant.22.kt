package com.velvonor.player.features

import com.velvonor.player.model.MusicAssistantState
import com.velvonor.player.model.ScreenshotImportDraft
import com.velvonor.player.platform.MusicAssistantServices
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Persists the screenshot import draft and mirrors it into mutableState.
 */
class JvmMusicAssistant(graph: JvmServiceGraph) : MusicAssistantServices {
    internal val store = graph.store
    private val mutex = graph.mutex

    internal val mutableState = MutableStateFlow(MusicAssistantState())
    override suspend fun saveScreenshotImportDraft(draft: ScreenshotImportDraft) {
        withContext(Dispatchers.IO) {
            // Holding the shared graph mutex across read, check and write keeps another save or
            // discard from slipping between them.
            mutex.withLock {
                // Only the draft that is still stored may be overwritten.
                val current = ScreenshotDraftCodec.decode(store.read().optJSONObject("screenshotDraft"))
                // If nothing is stored, current is null and the check fails for any draft id, so
                // saving never creates a draft; it only replaces the matching one.
                require(current?.id == draft.id) { "识别草稿已失效" }
                store.update { root ->
                    root.put("screenshotDraft", ScreenshotDraftCodec.encode(draft))
                }
                // The in-memory state is set only after the store update returns, so a failed
                // write leaves it unchanged.
                mutableState.value = mutableState.value.copy(screenshotDraft = draft)
            }
        }
    }

    override suspend fun discardScreenshotImport() {
        withContext(Dispatchers.IO) {
            mutex.withLock {
                store.update { root ->
                    root.remove("screenshotDraft")
                }
                mutableState.value = mutableState.value.copy(screenshotDraft = null)
            }
        }
    }

}
