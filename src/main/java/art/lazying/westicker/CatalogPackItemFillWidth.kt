/*
 * Draws full-width pack rows for a lazy list and defines packItem, the chip shared with the
 * fixed-width variant. Each row looks up its pack by index and delegates the drawing to packItem.
 */
package art.lazying.westicker

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import coil.compose.AsyncImage

private class CatalogPackItemFillWidth(
    private val items: List<Pack>,
    private val active: Pack,
    private val selected: MutableState<Pack?>,
    private val loader: ImageLoader,
    private val language: MutableState<String>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val pack = items[index]
        packItem(active, selected, loader, language, pack, modifier = Modifier.fillMaxWidth())
    }
}

// One pack chip: highlighted while it is the active pack, and tapping it selects it.
@Composable
internal fun packItem(active: Pack, selected: MutableState<Pack?>, loader: ImageLoader, language: MutableState<String>, pack: Pack, modifier: Modifier) {
    // Packs are matched by id, not by object identity, so a different Pack instance with the
    // active id is still highlighted; the colour change animates over 160 ms.
    val background by animateColorAsState(if (active.id == pack.id) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface, tween(160), label = "Collection selection")
    Surface(onClick = { selected.value = pack }, modifier = modifier, shape = RoundedCornerShape(8.dp), color = background) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            AsyncImage("file:///android_asset${pack.stickers[language.value]!!.first().poster}", null, loader, Modifier.size(44.dp))
            // The weight gives the name whatever width the 44 dp image leaves, wrapping to at most
            // two lines.
            Text(pack.english, Modifier.padding(start = 8.dp).weight(1f), maxLines = 2, style = MaterialTheme.typography.labelLarge)
        }
    }
}
