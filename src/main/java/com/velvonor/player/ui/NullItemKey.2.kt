package com.velvonor.player.ui

/**
 * Key selector that always yields null, so items get no stable key.
 */
private object NullItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
