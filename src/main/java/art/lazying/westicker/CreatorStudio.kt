/*
 * Draws the editor for a local photo draft and routes every change through store.update with a
 * copy of the draft. Choosing a photo and exporting run as coroutines in the screen's scope. busy
 * is passed as a state object so that importPickedPhoto and exportPhotoSticker can clear it. The
 * agent panel turns a brief into a theme with store.match and previews its captions. After the
 * confirm dialog, it writes that theme and its captions into the draft.
 */
package art.lazying.westicker

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlinx.coroutines.launch

/**
 * The local photo draft: one photo sticker made on the phone. Every edit goes through
 * CreatorStore.update, which saves the draft.
 */
@Composable
internal fun CreatorStudio(store: CreatorStore, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Kept as a MutableState object rather than a delegated var because the import and export
    // helpers receive it and reset it.
    val busy = remember { mutableStateOf(false) }
    // Index into draft.labels of the caption chosen for export, handed to exportPhotoSticker.
    val selected = remember { mutableStateOf(0) }
    var agent by remember { mutableStateOf(false) }
    var brief by remember { mutableStateOf("") }
    // The theme last matched from the brief. It stays a preview until the dialog applies it.
    var theme by remember { mutableStateOf<String?>(null) }
    var confirm by remember { mutableStateOf(false) }
    val draft = store.draft
    // A dismissed picker returns null and changes nothing. busy is set before the launch so the
    // photo and export buttons disable at once.
    val picker = rememberLauncherForActivityResult(PickVisualMedia()) { uri ->
        if (uri != null) {
            busy.value = true
            scope.launch { importPickedPhoto(store, uri, busy) }
        }
    }
    Scaffold(topBar = {
        CompactStudioTopBar("Local photo draft", { IconButton(onClose, content = closeDraftIcon) }) {
            IconButton({ agent = !agent }, content = askAgentIcon)
        }
    }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            store.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            if (agent) {
                agentTopBar()
                OutlinedTextField(brief, { brief = it }, Modifier.fillMaxWidth(), label = packBriefText)
                // Only matches the brief; the draft is untouched until the dialog confirms.
                Button({ theme = store.match(brief) }, content = prepareCaptionsButtonContent)
                theme?.let { prepared ->
                    store.captions(prepared, draft.language).forEach { Text(it) }
                    Button({ confirm = true }, content = applyToDraftButtonText)
                }
            }
            OutlinedTextField(draft.name, { store.update(draft.copy(name = it)) }, Modifier.fillMaxWidth(), label = draftCharacterNameText, singleLine = true)
            OutlinedTextField(draft.title, { store.update(draft.copy(title = it)) }, Modifier.fillMaxWidth(), label = packTitleText, singleLine = true)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                for ((code, name) in listOf("en" to "English", "ja" to "\u65e5\u672c\u8a9e", "zh" to "\u4e2d\u6587")) {
                    // Switching language also replaces labels with the captions of the draft's
                    // theme in the new code. For example, picking ja sets labels to
                    // store.captions(draft.theme, "ja").
                    FilterChip(draft.language == code, { store.update(draft.copy(language = code, labels = store.captions(draft.theme, code))) }, { Text(name) })
                }
            }
            OutlinedButton({ picker.launch(PickVisualMediaRequest(PickVisualMedia.ImageOnly)) }, enabled = !busy.value) { Text("Choose photo") }
            store.photoFile()?.let { AsyncImage(it, "Sticker photo", Modifier.size(200.dp)) }
            // Each entry pairs a label with the current value and a function that builds the
            // changed draft, so both boxes share one row layout.
            for ((label, checked, change) in listOf(
                Triple("I have the rights to this photo", draft.rights) { value: Boolean -> draft.copy(rights = value) },
                Triple("Lock the photo for export", draft.locked) { value: Boolean -> draft.copy(locked = value) },
            )) {
                // Checkbox gets a null callback because the whole row is toggleable, which gives a
                // single, larger touch target.
                Row(Modifier.toggleable(checked) { store.update(change(it)) }, verticalAlignment = Alignment.CenterVertically) { Checkbox(checked, null); Text(label) }
            }
            draft.labels.forEachIndexed { index, label ->
                Row(Modifier.selectable(selected.value == index) { selected.value = index }, verticalAlignment = Alignment.CenterVertically) { RadioButton(selected.value == index, null); Text(label) }
            }
            // Export is enabled only when rights and locked are both true and no task is running.
            // busy is set first so a second tap finds the button disabled.
            Button({ busy.value = true; scope.launch { exportPhotoSticker(store, draft, selected, busy) } }, enabled = draft.rights && draft.locked && !busy.value, content = exportPhotoStickerButtonContent)
        }
    }
    if (confirm) AlertDialog(
        onDismissRequest = { confirm = false },
        confirmButton = {
            TextButton({ store.update(draft.copy(theme = theme!!, labels = store.captions(theme!!, draft.language))); confirm = false; agent = false }, content = applyCaptionsButtonText)
        },
        dismissButton = { TextButton({ confirm = false }, content = draftCancelButtonText) },
        title = replaceCaptionsTitle,
    )
}
