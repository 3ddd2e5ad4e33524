/*
 * Turns a per-item key function into an index-based key lookup.
 */
package com.velvonor.player.ui

private fun itemKeyProvider(
    items: List<Any>,
    key: (Any) -> Any,
): (Int) -> Any = { items[it].let(key) }
