/*
 * Suspends on refresh() called in the given store's scope, returning its result.
 */
package art.lazying.westicker

private suspend fun refreshCloudStudioSettings(store: CloudStudioStore) = with(store) { refresh() }
