/*
 * Adapts a per-category span function to the grid's (scope, index) form. The index picks the
 * category from items, and the scope is passed through unchanged.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.zennero.app.model.Category

class InventoryItemSpan(
    private val span: (LazyGridItemSpanScope, Category) -> GridItemSpan,
    private val items: List<Category>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan = span.invoke(scope, items[index])
}
