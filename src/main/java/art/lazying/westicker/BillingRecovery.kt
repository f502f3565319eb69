/*
 * Pure checks that gate delivering, purchasing and clearing a billing attempt.
 */
package art.lazying.westicker

internal object BillingRecovery {
    /**
     * A blank expected owner never matches, even when the actual owner is also blank.
     */
    fun mayDeliver(expectedOwner: String, actualOwner: String?, purchased: Boolean): Boolean =
        expectedOwner.isNotBlank() && expectedOwner == actualOwner && purchased

    /**
     * Keeps the attempt unless it was verified, active and for this product; a null attempt stays
     * null.
     */
    fun afterVerification(
        attempt: BillingAttempt?,
        product: String,
        verified: Boolean,
        active: Boolean,
    ): BillingAttempt? = attempt.takeUnless { verified && active && it?.product == product }

    fun mayPurchase(
        enabled: Boolean,
        ready: Boolean,
        paidThrough: Boolean,
        storeOwned: Boolean,
        attempt: BillingAttempt?,
    ): Boolean = enabled && ready && !paidThrough && !storeOwned && attempt == null
}
