/*
 * Adapts a span function that takes scope, index and item into the index-based span lambda a lazy
 * grid expects.
 */
package app.valtalin.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class CatalogSpan(
    private val span: (LazyGridItemSpanScope, Int, Any) -> GridItemSpan,
    private val items: List<Any>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, i: Int): GridItemSpan {
        // An index outside items throws IndexOutOfBoundsException here.
        return span.invoke(scope, i, items[i])
    }
}
