/*
 * Adapts the product details callback to a coroutine: an OK response resumes the waiting caller
 * with the returned details list, and any other response code fails it with an
 * IllegalStateException.
 */
package art.lazying.westicker

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.QueryProductDetailsResult
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

internal class ProductDetailsListener(
    private val continuation: CancellableContinuation<List<ProductDetails>>
) : ProductDetailsResponseListener {

    override fun onProductDetailsResponse(
        result: BillingResult,
        response: QueryProductDetailsResult
    ) {
        // Drops a reply that arrives after the waiting coroutine was cancelled or already resumed.
        if (!continuation.isActive) return
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            continuation.resume(response.productDetailsList)
        } else {
            continuation.resumeWithException(IllegalStateException("Play plans unavailable"))
        }
    }
}
