/*
 * Records a purchase attempt whose phase string decides whether it can resume or be reported.
 */
package art.lazying.westicker

internal data class BillingAttempt(
    val id: String,
    val product: String,
    val phase: String = "prepared",
) {
    val canResume get() = phase == "prepared"
    val reportable get() = phase == "cancelled" || phase == "pending"
}
