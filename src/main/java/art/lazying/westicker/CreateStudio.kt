/*
 * Reads three Compose states once and passes their current values to the store's create call.
 */
package art.lazying.westicker

import androidx.compose.runtime.MutableState

internal suspend fun createStudio(
    store: CloudStudioStore,
    name: MutableState<String>,
    title: MutableState<String>,
    language: MutableState<String>,
) {
    // Later edits to these states do not reach this call.
    store.create(name.value, title.value, language.value)
}
