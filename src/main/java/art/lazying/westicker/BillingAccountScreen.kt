/*
 * Composable screen that shows account status and Google Play subscription controls, built from
 * the state of two stores and handing every action back to them. While signed in it shows account,
 * plan and credits from NativeBillingStore, a Purchase entry per plan, resume and restore actions,
 * and a sign-out action that runs through CloudStudioStore in a coroutine. Purchase and manage
 * calls need the hosting Activity. Manage, legal links and the renewal notice show whether or not
 * the user is signed in.
 */
package art.lazying.westicker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun BillingAccountScreen(cloud: CloudStudioStore, billing: NativeBillingStore) {
    // The as? cast gives null when the composition's context is not an Activity; Purchase and
    // Manage are then disabled, and the Resume and link actions do nothing.
    val activity = LocalContext.current as? Activity
    // This scope belongs to the composition, so a sign-out still running is cancelled when the
    // screen leaves it.
    val scope = rememberCoroutineScope()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Billing & Account") }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            if (cloud.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            cloud.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

            if (cloud.signedIn) {
                // ifBlank turns an empty or whitespace-only account into the fallback label.
                Text(billing.account.ifBlank { "Signed in" })
                // Example: plan "pro" with 40 credits renders "Pro - 40 credits". Locale.ROOT
                // keeps the capital letter the same on every device locale.
                Text("${billing.plan.replaceFirstChar { it.uppercase(Locale.ROOT) }} - ${billing.credits} credits")
                TextButton(
                    onClick = { scope.launch { cloud.run { cloud.signOut() } } },
                    enabled = !cloud.busy,
                ) { Text("Sign Out") }
                HorizontalDivider()
                Text("Google Play Plans", style = MaterialTheme.typography.titleLarge)
                if (billing.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                billing.message?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                // This check and the next are independent, so both messages can appear together.
                if (!billing.salesEnabled) Text("New purchases are not enabled. Restore and Manage remain available.")
                if (billing.configuredCount == 0) Text("No Play Store plans are configured for this service.")
                billing.plans.forEach { plan ->
                    Text(plan.details.name, style = MaterialTheme.typography.titleMedium)
                    Text(plan.details.description)
                    Text("${plan.price} / month")
                    Button(
                        enabled = activity != null && billing.ready && !billing.busy && billing.salesEnabled && !billing.blocked,
                        onClick = { activity?.let { billing.purchase(it, plan) } },
                    ) { Text("Purchase") }
                    HorizontalDivider()
                }
                // Offer to resume an interrupted purchase of a known plan
                val pendingAttempt = billing.attempt?.takeIf { it.canResume }
                if (pendingAttempt != null) {
                    // The attempt's product is matched against plan ids. With no match the button
                    // still shows, but it is disabled.
                    val pendingPlan = billing.plans.firstOrNull { it.id == pendingAttempt.product }
                    TextButton(
                        enabled = pendingPlan != null && billing.ready && !billing.busy && billing.salesEnabled,
                        onClick = { activity?.let { pendingPlan?.let { plan -> billing.purchase(it, plan, true) } } },
                    ) { Text("Resume Pending Purchase") }
                }
                // Restore only needs billing to be idle; it takes no Activity.
                OutlinedButton(
                    enabled = !billing.busy,
                    onClick = { billing.restore() },
                ) { Text("Restore Purchases") }
            }
            // This sits outside the signed-in block, so signed-out users can still reach
            // subscription management.
            OutlinedButton(
                enabled = activity != null,
                onClick = { activity?.let { billing.manage(it) } },
            ) { Text("Manage in Google Play") }
            // Each path starts with "/" and is appended directly to cloud.base(); before a service
            // address is set the links do nothing.
            listOf("Terms" to "/terms.html", "Privacy" to "/privacy.html").forEach { (label, path) ->
                TextButton(onClick = {
                    if (cloud.base().isNotEmpty()) activity?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(cloud.base() + path)))
                }) { Text(label) }
            }
            Text(
                "Subscriptions renew automatically until cancelled in your Play Store account.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
