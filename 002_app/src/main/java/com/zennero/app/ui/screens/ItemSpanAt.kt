/*
 * Turns a span function over items into the index-based span lambda a lazy grid expects.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Span for the lazy grid item at the given index, taken from the wrapped [span] function. */
class ItemSpanAt(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override operator fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // Passing the scope through lets [span] read maxLineSpan, for example to fill a whole row.
        return span(scope, items[index])
    }
}
