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
internal val `lambda$1528358378`: @Composable () -> Unit =
    {
        Icon(
            Icons.Outlined.Close,
            contentDescription = "Close local draft",
        )
    }

/**
 * With no visible text beside this icon, the description is its only spoken label.
 */
internal val `lambda$-2093837554`: @Composable () -> Unit =
    {
        Icon(
            Icons.Outlined.Forum,
            contentDescription = "Ask Agent",
        )
    }

internal val `lambda$201170992`: @Composable () -> Unit =
    {
        Text("Character name")
    }

internal val `lambda$1349559498`: @Composable () -> Unit =
    {
        Text("Pack title")
    }

/**
 * The icon has a null description because the Text beside it already names the action, so screen
 * readers announce the label once.
 */
internal val `lambda$-1977815884`: @Composable RowScope.() -> Unit =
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

internal val `lambda$1949759350`: @Composable () -> Unit =
    {
        CompactStudioTopBar("Agent")
    }

internal val `lambda$1443098097`: @Composable () -> Unit =
    {
        Text("Pack brief")
    }

/**
 * The 8.dp start padding spaces the label from the icon.
 */
internal val `lambda$849925083`: @Composable RowScope.() -> Unit =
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

internal val `lambda$-1290888992`: @Composable RowScope.() -> Unit =
    {
        Text("Apply to draft")
    }

internal val `lambda$287840360`: @Composable RowScope.() -> Unit =
    {
        Text("Apply captions")
    }

internal val `lambda$-804794842`: @Composable RowScope.() -> Unit =
    {
        Text("Cancel")
    }

internal val `lambda$-1438410751`: @Composable () -> Unit =
    {
        Text("Replace this draft's captions?")
    }
