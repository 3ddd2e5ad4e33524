package com.velvonor.player.ui

/** Maps an index to the content type of the item at it. */
private fun itemContentTypeProvider(items: List<Any>, contentType: (Any) -> Any): (Int) -> Any =
    { items[it].let(contentType) }
