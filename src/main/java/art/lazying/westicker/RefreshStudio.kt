/*
 * Delegates straight to the cloud store's refresh; private, so callable only within this file.
 */
package art.lazying.westicker

private suspend fun refreshStudio(cloud: CloudStudioStore) {
    cloud.refresh()
}
