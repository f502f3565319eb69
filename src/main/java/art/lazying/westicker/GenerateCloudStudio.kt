/*
 * Delegates to the store's generate(), suspending until it completes, with the store as receiver.
 */
package art.lazying.westicker

internal suspend fun generateCloudStudio(store: CloudStudioStore) = with(store) { generate() }
