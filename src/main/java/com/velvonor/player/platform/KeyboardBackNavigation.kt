package com.velvonor.player.platform

/**
 * Process-wide stack of back handlers keyed by owner, in which only the newest registration
 * handles a keyboard back press.
 */
object KeyboardBackNavigation {
    /**
     * Insertion order makes the last entry the newest; registering an existing key again swaps its
     * callback but keeps its old position.
     */
    private val callbacks = LinkedHashMap<Any, () -> Unit>()

    fun register(key: Any, callback: () -> Unit) { callbacks[key] = callback }
    fun unregister(key: Any) { callbacks.remove(key) }

    fun handle(): Boolean {
        val callback = callbacks.values.lastOrNull() ?: return false
        callback()
        return true
    }
}
