/*
 * Suspends on a single store refresh call, with no arguments or result.
 */
package art.lazying.westicker

internal suspend fun refreshStoreSecond(store: CloudStudioStore) {
    store.refresh()
}
