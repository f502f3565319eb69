/*
 * Suspends on refresh() called in the given store's scope, returning its result.
 */
package art.lazying.westicker

private suspend fun refreshCloudStudioLogin(store: CloudStudioStore) = with(store) { refresh() }
