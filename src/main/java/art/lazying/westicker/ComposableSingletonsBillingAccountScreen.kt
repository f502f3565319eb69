package art.lazying.westicker

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CreditCard
import androidx.compose.material.icons.outlined.Logout
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each member is one shared lambda instance, so callers pass the same reference on every
 * recomposition.
 */
@Suppress("ktlint:standard:function-naming")
internal object BillingAccountScreenSingletons {
    internal val `lambda$1257723561`: @Composable () -> Unit = { CompactStudioTopBar("Account") }

    /**
     * contentDescription is null because the Text beside the icon already gives the label, and the
     * 8.dp start padding keeps the text off the icon; the other icon rows follow the same pattern.
     */
    internal val `lambda$94633411`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.Logout, contentDescription = null)
        Text("Sign out", modifier = Modifier.padding(start = 8.dp))
    }

    internal val `lambda$-1487479261`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.ShoppingCart, contentDescription = null)
        Text("Subscribe", modifier = Modifier.padding(start = 8.dp))
    }

    /**
     * Text only, with no icon, so no start padding is needed.
     */
    internal val `lambda$502246755`: @Composable RowScope.() -> Unit = {
        Text("Continue prepared purchase")
    }

    internal val `lambda$44546232`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.Refresh, contentDescription = null)
        Text("Restore purchases", modifier = Modifier.padding(start = 8.dp))
    }

    internal val `lambda$-2144885402`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.CreditCard, contentDescription = null)
        Text("Manage Play subscriptions", modifier = Modifier.padding(start = 8.dp))
    }
}
