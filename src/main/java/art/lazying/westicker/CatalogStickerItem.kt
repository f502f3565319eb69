/*
 * Draws one sticker cell and starts saving its GIF. The cell reads shared MutableState values from
 * its caller: playing picks the GIF or the poster, preview receives the tapped pack and sticker,
 * and saving disables the button. catalogDownload launches save on the given scope, sets saving
 * before the launch and clears it in finally, so only one save runs at a time.
 */
package art.lazying.westicker

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// One sticker cell of the catalog grid: preview image plus label and save button.
internal class CatalogStickerItem(
    private val sticker: Sticker,
    private val loader: ImageLoader,
    private val context: Context,
    private val active: Pack,
    private val playing: MutableState<Boolean>,
    private val preview: MutableState<Pair<Pack, Sticker>?>,
    private val scope: CoroutineScope,
    private val save: suspend (Pack, Sticker, String) -> Unit,
    private val saving: MutableState<Boolean>,
    private val snack: SnackbarHostState,
    private val language: MutableState<String>,
) {
@Composable
operator fun invoke() {
    Column {
        // The poster is shown while loading and when the animated GIF fails.
        val poster = rememberAsyncImagePainter(model = "file:///android_asset${sticker.poster}", imageLoader = loader)
        // When playing is false, this loads the same asset URI as the poster, so only the GIF
        // source depends on playing.
        AsyncImage(model = ImageRequest.Builder(context).data(if (playing.value) sticker.gif else "file:///android_asset${sticker.poster}").build(), contentDescription = sticker.label,
            imageLoader = loader, placeholder = poster,
            error = poster, modifier = Modifier.fillMaxWidth().aspectRatio(1f)
                .semantics { contentDescription = "Preview ${sticker.label}" }.clickable { preview.value = active to sticker })
        Row(Modifier.padding(start = 8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the label the remaining width, which keeps the button at the end of
            // the row; long labels stop at two lines.
            Text(sticker.label, Modifier.weight(1f), maxLines = 2, style = MaterialTheme.typography.labelMedium)
            // The cell's active pack is passed as the pack to save, and the button stays disabled
            // while any save that shares this saving state is running.
            IconButton({ catalogDownload(scope, saving, save, snack, language, active, sticker) }, enabled = !saving.value) {
                Icon(Icons.Outlined.FileDownload, "Save GIF ${sticker.label}", Modifier.size(18.dp))
            }
        }
    }
}
}

// Starts one save at a time; a failure shows the snackbar and saving clears either way.
internal fun catalogDownload(scope: CoroutineScope, saving: MutableState<Boolean>, save: suspend (Pack, Sticker, String) -> Unit, snack: SnackbarHostState, language: MutableState<String>, pack: Pack, sticker: Sticker) {
    // This repeats the button's enabled check, so a second call made before recomposition does not
    // start another save.
    if (saving.value) return
    saving.value = true
    // showSnackbar suspends until the snackbar is dismissed, so after a failure saving stays true,
    // and the button stays disabled, until then; language is read only when the coroutine runs.
    scope.launch { try { save(pack, sticker, language.value) } catch (e: Exception) { snack.showSnackbar("Couldn't save this GIF. Check your connection and try again.") } finally { saving.value = false } }
}
