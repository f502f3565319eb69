package art.lazying.westicker

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Photo
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each slot content is a top-level val, so its lambda is built once and every caller passes that
 * same instance instead of a new one on each recomposition.
 */
private val browseStickersIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Close, "Browse stickers") }

private val serviceSettingsIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Settings, "Service settings") }

/**
 * The icon has no content description because the "Retry" text beside it already names the action.
 * A description here would make screen readers announce the action twice.
 */
private val retryButtonContent: @Composable RowScope.() -> Unit = { Icon(Icons.Outlined.Refresh, null); Text("Retry") }

/**
 * The icon is decorative for the same reason, since the text labels the button. The semicolons
 * only put three calls on one line; they still emit left to right, with an 8dp gap between icon
 * and label.
 */
private val openLocalDraftButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Outlined.Photo,
        null
    ); Spacer(Modifier.width(8.dp)); Text("Open saved local photo draft")
}

/**
 * The RowScope receiver matches the content slot of row-based composables such as the Material 3
 * Button, so these can be passed as that slot directly. The plain () -> Unit values fit slots that
 * take no receiver.
 */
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
