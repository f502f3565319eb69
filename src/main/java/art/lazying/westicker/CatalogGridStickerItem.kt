/*
 * Renders one sticker cell of a lazy grid by index. The sticker at that index is wrapped in a
 * rounded surface with the theme's surface colour. The loader, context, active pack, shared state
 * holders, coroutine scope, save callback, snackbar host and language are passed unchanged to
 * CatalogStickerItem, whose returned composable is invoked at once. The item scope is unused, and
 * the held list must match the grid's item count, since an index past its end throws.
 */
package art.lazying.westicker

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import kotlinx.coroutines.CoroutineScope

private class CatalogGridStickerItem(
    private val items: List<Sticker>,
    private val loader: ImageLoader,
    private val context: Context,
    private val active: Pack,
    private val playing: MutableState<Boolean>,
    private val preview: MutableState<Pair<Pack, Sticker>?>,
    private val scope: CoroutineScope,
    private val save: suspend (Pack, Sticker, String) -> Unit,
    private val saving: MutableState<Boolean>,
    private val snack: SnackbarHostState,
    private val language: MutableState<String>
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyGridItemScope, index: Int) {
        val sticker = items[index]
        Surface(
            shape = RoundedCornerShape(8.dp),
            color = MaterialTheme.colorScheme.surface
        ) { CatalogStickerItem(sticker, loader, context, active, playing, preview, scope, save, saving, snack, language)() }
    }
}
