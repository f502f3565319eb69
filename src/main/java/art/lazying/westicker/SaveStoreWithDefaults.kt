/*
 * Calls the store's save with no arguments and waits for completion.
 */
package art.lazying.westicker

internal suspend fun saveStore(store: CloudStudioStore) {
    store.save()
}
