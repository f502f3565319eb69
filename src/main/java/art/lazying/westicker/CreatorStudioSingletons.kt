/*
 * Fixed Compose content for the local photo draft screen: the top bar icons, field labels, button
 * rows and the confirm dialog title. Each is defined once at top level, and CreatorStudio passes
 * it into slots.
 */
package art.lazying.westicker

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * These lambdas capture no state, so each val is one shared instance reused at every call site.
 * Content that needs runtime values must be passed in instead.
 */
internal val closeDraftIcon: @Composable () -> Unit =
    {
        Icon(
            Icons.Outlined.Close,
            contentDescription = "Close local draft",
        )
    }

/**
 * With no visible text beside this icon, the description is its only spoken label.
 */
internal val askAgentIcon: @Composable () -> Unit =
    {
        Icon(
            Icons.Outlined.Forum,
            contentDescription = "Ask Agent",
        )
    }

/**
 * Used as an OutlinedTextField label, which sits inside the empty field and moves above it once
 * text is entered.
 */
internal val draftCharacterNameText: @Composable () -> Unit =
    {
        Text("Character name")
    }

internal val packTitleText: @Composable () -> Unit =
    {
        Text("Pack title")
    }

/**
 * The icon has a null description because the Text beside it already names the action, so screen
 * readers announce the label once.
 */
internal val exportPhotoStickerButtonContent: @Composable RowScope.() -> Unit =
    {
        Icon(
            imageVector = Icons.Outlined.Share,
            contentDescription = null,
        )
        Text(
            text = "Export photo sticker",
            modifier = Modifier.padding(start = 8.dp),
        )
    }

/**
 * Reuses the compact studio bar as a heading for the agent panel, placed inside the scrolling
 * column rather than in the Scaffold's top bar.
 */
internal val agentTopBar: @Composable () -> Unit =
    {
        CompactStudioTopBar("Agent")
    }

internal val packBriefText: @Composable () -> Unit =
    {
        Text("Pack brief")
    }

/**
 * The 8.dp start padding spaces the label from the icon.
 */
internal val prepareCaptionsButtonContent: @Composable RowScope.() -> Unit =
    {
        Icon(
            imageVector = Icons.Outlined.AutoAwesome,
            contentDescription = null,
        )
        Text(
            text = "Prepare captions",
            modifier = Modifier.padding(start = 8.dp),
        )
    }

/**
 * Opens the confirm dialog; the draft changes only when the dialog is confirmed.
 */
internal val applyToDraftButtonText: @Composable RowScope.() -> Unit =
    {
        Text("Apply to draft")
    }

internal val applyCaptionsButtonText: @Composable RowScope.() -> Unit =
    {
        Text("Apply captions")
    }

/**
 * Dismisses the dialog and leaves the draft unchanged.
 */
internal val draftCancelButtonText: @Composable RowScope.() -> Unit =
    {
        Text("Cancel")
    }

/**
 * Confirming this dialog replaces the draft's theme and every caption at once.
 */
internal val replaceCaptionsTitle: @Composable () -> Unit =
    {
        Text("Replace this draft's captions?")
    }
