/*
 * Marks the current attempt cancelled, persists and reports it, then clears the sheet and
 * unblocks; a sheet whose attempt id differs is ignored.
 */
package art.lazying.westicker

internal suspend fun NativeBillingStore.cancelPresented(
    presented: NativeBillingStore.Sheet
) {
    if (attempt?.id != presented.attempt) return
    attempt = attempt?.copy(phase = "cancelled")
    persist(presented.session, presented.generation)
    reportOutcome(presented.session, presented.generation)
    sheet = null
    blocked = false
    message = "Purchase cancelled."
}
