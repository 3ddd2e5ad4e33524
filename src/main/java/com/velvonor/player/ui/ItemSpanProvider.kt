package com.velvonor.player.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Resolves the span of the item at an index within the grid's span scope. */
private fun itemSpanProvider(items: List<Any>, span: LazyGridItemSpanScope.(Any) -> GridItemSpan): LazyGridItemSpanScope.(Int) -> GridItemSpan =
    { span(items[it]) }
