/*
 * Imports a picked photo into the creator store; any exception sets a fixed error message, and
 * busy is cleared either way.
 */
package art.lazying.westicker

import android.net.Uri
import androidx.compose.runtime.MutableState

internal suspend fun importPickedPhoto(
    store: CreatorStore,
    uri: Uri,
    busy: MutableState<Boolean>,
) {
    try {
        store.importPhoto(uri)
    } catch (e: Exception) {
        store.error = "Choose a supported photo smaller than 20 MB."
    } finally {
        busy.value = false
    }
}
