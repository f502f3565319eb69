/*
 * Draws the cloud creator studio in Compose and shows exactly one section, picked from
 * CloudStudioStore state: a loading bar, an unreachable-service prompt, sign-in, terms, the
 * character form, the library, or the open pack's chat and word table. Most buttons start their
 * work through act, which launches on the composition's coroutine scope and hands the suspend
 * block to cloud.run. The store's fields are read again on each recomposition, while the dialog
 * and form flags are remembered locally. Three dialogs sit outside the Scaffold: service settings,
 * quote confirmation and version history.
 */
package art.lazying.westicker

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Photo
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Slot content is kept in top-level values, so every call site passes the same lambda instance
 * instead of building a new one on each recomposition.
 */
private val browseStickersIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Close, "Browse stickers") }

private val serviceSettingsIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Settings, "Service settings") }

/**
 * The RowScope receiver matches the content slot of Button, OutlinedButton and TextButton, which
 * is why these values cannot be passed to slots typed as plain composables.
 */
private val retryButtonContent: @Composable RowScope.() -> Unit = { Icon(Icons.Outlined.Refresh, null); Text("Retry") }

private val openLocalDraftButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Outlined.Photo,
        null
    ); Spacer(Modifier.width(8.dp)); Text("Open saved local photo draft")
}

private val doneButtonText: @Composable RowScope.() -> Unit = { Text("Done") }

private val serviceSettingsText: @Composable () -> Unit = { Text("Service settings") }

private val httpsCreatorServiceText: @Composable () -> Unit = { Text("HTTPS creator service") }

private val refreshLibraryIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Refresh, "Refresh library") }

private val newChatIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Edit, "New chat") }

private val serviceSettingsMenuIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Settings, "Service settings") }

private val characterReferencesIcon: @Composable () -> Unit = {
    Icon(
        Icons.Outlined.AddPhotoAlternate,
        "Character references"
    )
}

private val messageAyaText: @Composable () -> Unit = { Text("Message Aya…") }

private val openLocalDraftText: @Composable RowScope.() -> Unit = { Text("Open saved local photo draft") }

private val creatorTermsButtonText: @Composable RowScope.() -> Unit = { Text("Creator terms") }

private val privacyPolicyButtonText: @Composable RowScope.() -> Unit = { Text("Privacy policy") }

private val continueButtonText: @Composable RowScope.() -> Unit = { Text("Continue") }

private val backToChatButtonText: @Composable RowScope.() -> Unit = { Text("Back to chat") }

private val newCharacterButtonText: @Composable RowScope.() -> Unit = { Text("New character") }

private val characterNameText: @Composable () -> Unit = { Text("Character name") }

private val removeReferenceIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Close, "Remove reference") }

private val collectionNameText: @Composable () -> Unit = { Text("Collection name") }

private val approveReferencesButtonText: @Composable RowScope.() -> Unit = { Text("Approve references & start") }

private val applyTableButtonText: @Composable RowScope.() -> Unit = { Text("Apply table") }

private val chooseReferencesButtonText: @Composable RowScope.() -> Unit = { Text("Choose character references") }

private val removeStickerIcon: @Composable () -> Unit =
    { Icon(Icons.Outlined.DeleteOutline, "Remove sticker") }

private val addWordButtonText: @Composable RowScope.() -> Unit = { Text("Add word") }

private val saveTableButtonText: @Composable RowScope.() -> Unit = { Text("Save table") }

private val confirmGenerationButtonText: @Composable RowScope.() -> Unit = { Text("Confirm generation") }

private val cancelButtonText: @Composable RowScope.() -> Unit = { Text("Cancel") }

private val exportZipButtonText: @Composable RowScope.() -> Unit = { Text("Export reviewed ZIP") }

private val versionHistoryButtonText: @Composable RowScope.() -> Unit = { Text("Version history") }

private val closeButtonText: @Composable RowScope.() -> Unit = { Text("Close") }

private val preservedVersionsText: @Composable () -> Unit = { Text("Preserved versions") }

/**
 * The cloud creator studio. It shows the first step the store still needs: a reachable service,
 * a session, accepted terms, then the library, a new character or the open pack.
 */
@Composable
internal fun CloudStudio(cloud: CloudStudioStore, onBrowse: () -> Unit, onLocalDraft: () -> Unit) {
    // The safe cast gives null when the context is not a MainActivity. view then does nothing, and
    // runStudioSignIn receives null.
    val activity = LocalContext.current as? MainActivity
    val scope = rememberCoroutineScope()
    var settings by remember { mutableStateOf(false) }
    // This is seeded once from cloud.base(). Because remember has no key, later changes to the
    // base do not reset the field while the screen stays composed.
    var address by remember { mutableStateOf(cloud.base()) }
    var browsing by remember { mutableStateOf(false) }
    // This is delegated to the store's own property instead of remembered here, so setting it
    // writes cloud.creating directly.
    var creating by cloud::creating
    // These stay as MutableState holders rather than delegated vars because createStudio receives
    // the holders themselves.
    val name = remember { mutableStateOf("") }
    val title = remember { mutableStateOf("") }
    val language = remember { mutableStateOf("en") }
    var input by remember { mutableStateOf("") }
    var versions by remember { mutableStateOf(false) }
    // This holder is filled by loadPackVersions and read by the version dialog at the bottom.
    val history = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    fun act(block: suspend () -> Unit) { scope.launch { cloud.run(block) } }
    // The URL is plain concatenation of the base and the path, for example base + "/terms.html",
    // with no separator added.
    fun view(path: String) = activity?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(cloud.base() + path)))
    // The result is null when the user backs out of the picker, and then nothing is uploaded.
    val picker = rememberLauncherForActivityResult(PickVisualMedia()) { uri -> if (uri != null) act { uploadCloudStudioFile(cloud, uri) } }
    fun pick() = picker.launch(PickVisualMediaRequest(PickVisualMedia.ImageOnly))
    // A Unit key runs this once each time the screen enters composition, and it skips login when
    // the store has already loaded.
    LaunchedEffect(Unit) { if (!cloud.loaded) runCloudStudioLogin(cloud) }
    Scaffold(topBar = {
        CompactStudioTopBar(cloud.pack?.optString("title") ?: "Creator studio", { IconButton(onBrowse, content = browseStickersIcon) }) {
            // Refresh sets browsing and clears creating so that the library section is chosen once
            // login finishes.
            IconButton({ browsing = true; creating = false; scope.launch { runCloudStudioLogin(cloud) } }, content = refreshLibraryIcon)
            // A new chat clears only the messages, the proposal and the typed input. The pack and
            // its word table stay.
            IconButton({ cloud.messages = emptyList(); cloud.proposal = null; input = "" }, content = newChatIcon)
            IconButton({ settings = true }, content = serviceSettingsIcon)
        }
    }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (cloud.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            cloud.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            when {
                // While the first load is in flight, only the progress bar above is shown.
                cloud.busy && !cloud.loaded -> Unit
                !cloud.loaded -> {
                    // An empty base means no service is set yet. Any other base reached this
                    // branch because loading did not succeed.
                    Text(if (cloud.base().isEmpty()) "Connect an HTTPS creator service to start." else "The creator service could not be reached.")
                    Button({ settings = true }) { serviceSettingsMenuIcon(); serviceSettingsText() }
                    Button({ scope.launch { runCloudStudioLogin(cloud) } }, content = retryButtonContent)
                    OutlinedButton(onLocalDraft, content = openLocalDraftButtonContent)
                }
                !cloud.signedIn -> {
                    // Each StudioProvider entry gets its own button, and all of them are disabled
                    // while the store is busy.
                    StudioProvider.entries.forEach { provider -> Button({ act { runStudioSignIn(cloud, activity, provider) } }, enabled = !cloud.busy) { Text("Continue with ${provider.label}") } }
                    TextButton(onLocalDraft, content = openLocalDraftText)
                }
                !cloud.termsAccepted -> {
                    Text("Accept the creator terms and privacy policy to use the studio.")
                    Row { TextButton({ view("/terms.html") }, content = creatorTermsButtonText); TextButton({ view("/privacy.html") }, content = privacyPolicyButtonText) }
                    Button({ act { acceptTerms(cloud) } }, enabled = !cloud.busy, content = continueButtonText)
                }
                // Because creating is tested before the pack checks, the form replaces an open
                // pack's view until it is cleared.
                creating -> {
                    OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), label = characterNameText, singleLine = true)
                    OutlinedTextField(title.value, { title.value = it }, Modifier.fillMaxWidth(), label = collectionNameText, singleLine = true)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The labels are written as Unicode escapes, and the chip whose code
                        // matches language.value is shown as selected.
                        for ((code, label) in listOf("en" to "English", "ja" to "\u65e5\u672c\u8a9e", "zh" to "\u4e2d\u6587")) FilterChip(language.value == code, { language.value = code }, { Text(label) })
                    }
                    OutlinedButton(::pick, content = chooseReferencesButtonText)
                    cloud.references.forEachIndexed { index, reference ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // optInt yields 0 when a reference has no size field.
                            Text("Reference ${index + 1} (${reference.optInt("size")} bytes)", Modifier.weight(1f))
                            // List minus drops only the first element equal to this reference.
                            IconButton({ cloud.references = cloud.references - reference }, content = removeReferenceIcon)
                        }
                    }
                    // A blank name or an empty reference list keeps this disabled, but the title
                    // may be empty. The two flags are cleared only if createStudio returns
                    // normally.
                    Button({ act { createStudio(cloud, name, title, language); creating = false; browsing = false } }, enabled = !cloud.busy && name.value.isNotBlank() && cloud.references.isNotEmpty(), content = approveReferencesButtonText)
                    // This way back is offered only when a pack is open to return to.
                    if (cloud.pack != null) OutlinedButton({ creating = false }, content = backToChatButtonText)
                }
                cloud.pack == null || browsing -> {
                    Text("${cloud.user.optString("name")} - ${cloud.user.optInt("credits")} credits")
                    // openStudio receives a callback that clears browsing, so the chosen pack's
                    // view replaces the library.
                    cloud.library.forEach { p -> TextButton({ act { openStudio(cloud, p) { browsing = false } } }) { Text(p.optString("title")) } }
                    // Name and title are reset, but the chosen language and the picked references
                    // carry over into the new form.
                    Button({ creating = true; name.value = ""; title.value = "" }, content = newCharacterButtonText)
                    if (cloud.pack != null) OutlinedButton({ browsing = false }, content = backToChatButtonText)
                }
                else -> {
                    Text("${cloud.user.optInt("credits")} credits")
                    // Each message is destructured into its first and second components, the
                    // speaker and the text.
                    cloud.messages.forEach { (who, text) -> Text("$who: $text") }
                    OutlinedTextField(input, { input = it }, Modifier.fillMaxWidth(), label = messageAyaText)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The input is cleared only after sendChat returns. The value sent is
                        // whatever the field held when the button was clicked.
                        Button({ act { sendChat(cloud, input); input = "" } }, enabled = !cloud.busy && input.isNotBlank()) { Text("Send") }
                        IconButton(::pick, content = characterReferencesIcon)
                    }
                    cloud.proposal?.let { proposal ->
                        val table = proposal.getJSONArray("table")
                        // joinToString uses its default ", " separator, so a table with the words
                        // hi and bye reads "hi, bye".
                        Text("Proposed table: " + table.objects().joinToString { it.getString("word") })
                        Button({ act { saveProposal(cloud, table, proposal) } }, enabled = !cloud.busy, content = applyTableButtonText)
                    }
                    cloud.words.forEachIndexed { index, word ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The edit writes a fresh copy of the list, so assigning it back is a
                            // new value that triggers recomposition.
                            OutlinedTextField(word, { cloud.words = cloud.words.toMutableList().apply { set(index, it) } }, Modifier.weight(1f), singleLine = true)
                            // Removal is by position, so with words ["hi", "hi"] deleting index 1
                            // leaves the first "hi" in place.
                            IconButton({ cloud.words = cloud.words.filterIndexed { other, _ -> other != index } }, content = removeStickerIcon)
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // An empty string appends a blank row that the user can then type into.
                        OutlinedButton({ cloud.words = cloud.words + "" }, content = addWordButtonText)
                        Button({ act { saveStore(cloud) } }, enabled = !cloud.busy, content = saveTableButtonText)
                    }
                    // The confirmation dialog below is shown whenever cloud.quote is non-null.
                    Button({ act { fetchQuote(cloud, "stickers") } }, enabled = !cloud.busy) { Text("Generate stickers") }
                    OutlinedButton({ act { exportCloudStudio(cloud) } }, enabled = !cloud.busy, content = exportZipButtonText)
                    // The else branch is reached only when the pack is non-null, so the assertion
                    // holds when the click lambda is built. versions is set only after the history
                    // load returns.
                    OutlinedButton({ act { loadPackVersions(cloud, cloud.pack!!, history); versions = true } }, enabled = !cloud.busy, content = versionHistoryButtonText)
                }
            }
        }
    }
    // configure decides whether the typed address is accepted. On false the dialog stays open and
    // no settings refresh is launched.
    if (settings) AlertDialog(
        onDismissRequest = { settings = false },
        confirmButton = { Button({ if (cloud.configure(address)) { settings = false; scope.launch { runCloudStudioSettings(cloud) } } }, content = doneButtonText) },
        title = serviceSettingsText,
        text = { OutlinedTextField(address, { address = it }, label = httpsCreatorServiceText, singleLine = true) },
    )
    // Dismissing or cancelling clears the quote, which hides this dialog. Confirming runs
    // generateCloudStudio.
    cloud.quote?.let { quote ->
        AlertDialog(
            onDismissRequest = { cloud.quote = null },
            confirmButton = { Button({ act { generateCloudStudio(cloud) } }, content = confirmGenerationButtonText) },
            dismissButton = { TextButton({ cloud.quote = null }, content = cancelButtonText) },
            text = { Text("Generating ${cloud.pack!!.getJSONArray("items").length()} stickers uses ${quote.optInt("cost")} of your ${quote.optInt("credits")} credits.") },
        )
    }
    // Each preserved version is shown as its word followed by its image value, or an empty string
    // where the image is absent.
    if (versions) AlertDialog(
        onDismissRequest = { versions = false },
        confirmButton = { TextButton({ versions = false }, content = closeButtonText) },
        title = preservedVersionsText,
        text = { Column { history.value.forEach { Text(it.getString("word") + " - " + it.optString("image")) } } },
    )
}
