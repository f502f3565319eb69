/*
 * Reloads the catalog, delivers each purchase in list order under one session and generation,
 * clears the sheet, then calls restoreLocked.
 */
package art.lazying.westicker

import com.android.billingclient.api.Purchase

internal suspend fun NativeBillingStore.deliverPurchases(
    session: BillingSession,
    generation: Long,
    purchases: List<Purchase>
) {
    loadCatalog(session, generation)
    for (purchase in purchases) {
        deliver(purchase, session, generation)
    }
    sheet = null
    restoreLocked(session, generation)
}
