/*
 * Wraps the Material 3 TopAppBar so callers pass only a title string plus optional navigation and
 * action slots. Both slots default to empty content and are passed through unchanged. The title
 * uses the theme's medium title style at semibold weight, and its test tag lets UI tests find it.
 */
package art.lazying.westicker

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

// Top bar whose title stays on one line, ellipsizes when too long and is
// exposed to accessibility services as a heading.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CompactStudioTopBar(
    title: String,
    navigationIcon: @Composable () -> Unit = {},
    actions: @Composable RowScope.() -> Unit = {},
) {
    // TopAppBar is experimental in Material 3, which is why the function needs the opt-in
    // annotation to compile without warnings.
    TopAppBar(
        title = {
            Text(
                title,
                modifier = Modifier
                    .testTag("studio-toolbar-title")
                    .semantics { heading() },
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
        },
        navigationIcon = navigationIcon,
        actions = actions,
    )
}
