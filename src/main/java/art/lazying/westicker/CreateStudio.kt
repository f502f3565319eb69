package art.lazying.westicker

import androidx.compose.runtime.MutableState

internal suspend fun createStudio(
    store: CloudStudioStore,
    nameDelegate: MutableState<String>,
    titleDelegate: MutableState<String>,
    languageDelegate: MutableState<String>,
) {
    // Reads the three state values once, so later edits are not sent.
    store.create(nameDelegate.value, titleDelegate.value, languageDelegate.value)
}
