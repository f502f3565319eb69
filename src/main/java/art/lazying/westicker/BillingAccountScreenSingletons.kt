/*
 * Holds the fixed content for the account screen: its "Account" top bar and the inner rows of its
 * sign-out, subscribe, continue-purchase, restore and manage-subscriptions buttons. The RowScope
 * lambdas fill a button's content slot, so each draws inside that button's row. None of them reads
 * state, so one instance serves every use.
 */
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
internal object BillingAccountScreenSingletons {
    /**
     * CompactStudioTopBar gets only its title here. CreatorStudio passes navigation and action
     * slots to the same function.
     */
    internal val accountTopBar: @Composable () -> Unit = { CompactStudioTopBar("Account") }

    /**
     * contentDescription is null because the Text beside the icon already gives the label, and the
     * 8.dp start padding keeps the text off the icon; the other icon rows follow the same pattern.
     */
    internal val signOutButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.Logout, contentDescription = null)
        Text("Sign out", modifier = Modifier.padding(start = 8.dp))
    }

    internal val subscribeButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.ShoppingCart, contentDescription = null)
        Text("Subscribe", modifier = Modifier.padding(start = 8.dp))
    }

    /**
     * Text only, with no icon, so no start padding is needed.
     */
    internal val continuePreparedPurchaseText: @Composable RowScope.() -> Unit = {
        Text("Continue prepared purchase")
    }

    internal val restorePurchasesButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.Refresh, contentDescription = null)
        Text("Restore purchases", modifier = Modifier.padding(start = 8.dp))
    }

    internal val managePlaySubscriptionsButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.CreditCard, contentDescription = null)
        Text("Manage Play subscriptions", modifier = Modifier.padding(start = 8.dp))
    }
}
