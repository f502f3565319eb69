/*
 * Exports the chosen photo sticker, reporting any failure as a store error and always clearing the
 * busy flag.
 */
package art.lazying.westicker

import androidx.compose.runtime.MutableState

internal suspend fun exportPhotoSticker(
    store: CreatorStore,
    draft: CreatorDraft,
    selected: MutableState<Int>,
    busy: MutableState<Boolean>,
) {
    try {
        // The selection is clamped down, so with three labels a selection of 5 exports index 2.
        store.export(selected.value.coerceAtMost(draft.labels.lastIndex))
    } catch (e: Exception) {
        store.error = "Could not export photo sticker."
    } finally {
        busy.value = false
    }
}
