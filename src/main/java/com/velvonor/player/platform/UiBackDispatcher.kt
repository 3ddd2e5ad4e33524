package com.velvonor.player.platform

/**
 * In-app Back handling for screens that need Compose state before leaving the activity.
 *
 * Callbacks are stored by key; registering again under the same key replaces the earlier callback.
 * The most recently registered callback handles Back.
 */
class UiBackDispatcher {
    /**
     * Insertion order matters: re-registering an existing key keeps its original position, so it
     * does not become the newest handler.
     */
    private val callbacks = LinkedHashMap<Any, () -> Unit>()

    fun register(key: Any, callback: () -> Unit) {
        callbacks[key] = callback
    }

    fun unregister(key: Any) {
        callbacks.remove(key)
    }

    fun handle(): Boolean {
        // False means no callback is registered and Back should fall through to the default
        // behaviour.
        val callback = callbacks.values.lastOrNull() ?: return false
        callback()
        return true
    }
}
