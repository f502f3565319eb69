/*
 * Runs refresh() in the given store's scope from a coroutine scope.
 */
package art.lazying.westicker

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.runCloudStudioLogin(store: CloudStudioStore) = with(store) { store.run { refresh() } }
