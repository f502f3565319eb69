/*
 * Turns the purchases query callback into a coroutine result: an OK response resumes with the
 * reported purchases, and any other response code fails with an IllegalStateException.
 */
package art.lazying.westicker

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

internal class PurchasesListener(
    private val continuation: CancellableContinuation<List<Purchase>>
) : PurchasesResponseListener {

    override fun onQueryPurchasesResponse(
        result: BillingResult,
        purchases: List<Purchase>
    ) {
        // Ignores the callback once the awaiting coroutine is cancelled or already resumed, since
        // a second resume would throw.
        if (!continuation.isActive) return
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            continuation.resume(purchases)
        } else {
            continuation.resumeWithException(IllegalStateException("Play purchases unavailable"))
        }
    }
}
