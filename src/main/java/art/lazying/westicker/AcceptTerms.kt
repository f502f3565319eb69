/*
 * Suspends until the store's acceptTerms call finishes, adding nothing else.
 */
package art.lazying.westicker

internal suspend fun acceptTerms(store: CloudStudioStore) {
    store.acceptTerms()
}
