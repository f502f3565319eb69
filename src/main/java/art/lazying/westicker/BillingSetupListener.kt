/*
 * Turns the billing client's setup callback into a suspended coroutine's result: setup reporting
 * OK resumes it with Unit, and any other response code fails it with an IllegalStateException.
 */
package art.lazying.westicker

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

internal class BillingSetupListener(
    private val continuation: CancellableContinuation<Unit>
) : BillingClientStateListener {

    override fun onBillingSetupFinished(result: BillingResult) {
        // Drops a callback that arrives after the waiting coroutine was cancelled or already
        // resumed, since a second resume would throw.
        if (!continuation.isActive) return
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            continuation.resume(Unit)
        } else {
            continuation.resumeWithException(IllegalStateException("Play Store unavailable"))
        }
    }

    override fun onBillingServiceDisconnected() = Unit
}
