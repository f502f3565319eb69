/*
 * Hands the content Uri to the store's upload(), suspending until done.
 */
package art.lazying.westicker

import android.net.Uri

internal suspend fun uploadCloudStudioFile(store: CloudStudioStore, uri: Uri) = with(store) { upload(uri) }
