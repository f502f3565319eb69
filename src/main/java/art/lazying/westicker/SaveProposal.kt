/*
 * Saves the proposed array with the revision read from result.
 */
package art.lazying.westicker

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun saveProposal(
    store: CloudStudioStore,
    proposed: JSONArray,
    result: JSONObject,
) {
    // getInt throws JSONException when revision is missing or not numeric.
    store.save(proposed, result.getInt("revision"))
}
