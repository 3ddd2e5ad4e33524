/*
 * Wraps a collection name into a no-argument callback that passes it to onOpen.
 */
package com.velvonor.player.ui

private fun collectionOpenAction(
    name: String,
    onOpen: (String) -> Unit,
): () -> Unit = { onOpen(name) }
