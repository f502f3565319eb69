package art.lazying.westicker

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import coil.ImageLoader

/**
 * Draws the pack at the given index stretched to the full row width. The index must lie within
 * items, or the lookup throws.
 */
private class CatalogPackItemFillWidth(
    private val items: List<Pack>,
    private val active: Pack,
    private val selected: MutableState<Pack?>,
    private val loader: ImageLoader,
    private val language: MutableState<String>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val pack = items[index]
        packItem(active, selected, loader, language, pack, modifier = Modifier.fillMaxWidth())
    }
}
