/*
 * Opens p in the store, then calls onCreate; a null p throws first.
 */
package art.lazying.westicker

import org.json.JSONObject

internal suspend fun openStudio(
    store: CloudStudioStore,
    p: JSONObject?,
    onCreate: () -> Unit,
) {
    store.open(p!!)
    onCreate()
}
