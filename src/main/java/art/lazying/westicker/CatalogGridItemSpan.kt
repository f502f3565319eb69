/*
 * Adapts a per-sticker span function to the index-based span callback of a lazy grid: the index
 * picks the sticker from the held list and the scope passes through unchanged.
 */
package art.lazying.westicker

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class CatalogGridItemSpan(
    private val span: (LazyGridItemSpanScope, Sticker) -> GridItemSpan,
    private val items: List<Sticker>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
