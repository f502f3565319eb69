/*
 * Delegates to the store's export(), suspending until it finishes, with the store as receiver.
 */
package art.lazying.westicker

internal suspend fun exportCloudStudio(store: CloudStudioStore) = with(store) { export() }
