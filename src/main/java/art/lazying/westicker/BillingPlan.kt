/*
 * Pairs a product's details with one of its subscription offers.
 */
package art.lazying.westicker

import com.android.billingclient.api.ProductDetails

internal data class BillingPlan(
    val details: ProductDetails,
    val offer: ProductDetails.SubscriptionOfferDetails,
) {
    val id: String get() = details.productId
    /**
     * Throws unless the offer has exactly one pricing phase.
     */
    val price: String get() = offer.pricingPhases.pricingPhaseList.single().formattedPrice
}
