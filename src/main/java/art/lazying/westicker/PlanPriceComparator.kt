/*
 * Orders plans by ascending price in micros; an offer with zero or several pricing phases makes
 * single() throw.
 */
package art.lazying.westicker

internal class PlanPriceComparator : Comparator<BillingPlan> {
    override fun compare(o1: BillingPlan, o2: BillingPlan): Int {
        return compareValues(
            o1.offer.pricingPhases.pricingPhaseList.single().priceAmountMicros,
            o2.offer.pricingPhases.pricingPhaseList.single().priceAmountMicros
        )
    }
}
