/*
 * Draws each pack of a lazy list through the shared packItem chip at a fixed 185 dp width, so
 * chips keep one size whatever their name length.
 */
package art.lazying.westicker

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coil.ImageLoader

private class CatalogPackItemFixedWidth(
    private val items: List<Pack>,
    private val active: Pack,
    private val selected: MutableState<Pack?>,
    private val loader: ImageLoader,
    private val language: MutableState<String>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val pack = items[index]
        packItem(active, selected, loader, language, pack, modifier = Modifier.width(185.dp))
    }
}
