/*
 * Completes studio sign-in by passing the returned URI to the cloud store.
 */
package art.lazying.westicker

import android.net.Uri

internal suspend fun finishStudioLogin(
    cloud: CloudStudioStore,
    uri: Uri,
) {
    cloud.finishLogin(uri)
}
