/*
 * Suspends until the billing client returns product details for the given ids, each queried as a
 * subscription; ProductDetailsListener resumes with the list or fails.
 */
package art.lazying.westicker

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.QueryProductDetailsParams
import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun NativeBillingStore.queryDetails(
    ids: Set<String>
): List<ProductDetails> = suspendCancellableCoroutine { continuation ->
    val products = ids.map { productId ->
        QueryProductDetailsParams.Product.newBuilder()
            .setProductId(productId)
            .setProductType(BillingClient.ProductType.SUBS)
            .build()
    }
    val params = QueryProductDetailsParams.newBuilder()
        .setProductList(products)
        .build()
    // No cancellation handler is registered, so cancelling the coroutine leaves the query running
    // and the listener drops its late reply.
    client.queryProductDetailsAsync(params, ProductDetailsListener(continuation))
}
