package art.lazying.westicker

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Loads every version of the pack and keeps all of their items, flattened, as the history.
internal suspend fun loadPackVersions(
    store: CloudStudioStore,
    p: JSONObject,
    history: MutableState<List<JSONObject>>
) = with(store) {
    // Cast throws ClassCastException if the response is not a JSON object; missing "id" throws
    // JSONException.
    val response = api("/api/packs/${p.getString("id")}/versions")
    // Replaces the history rather than appending; items keep version order, and any missing key
    // leaves it unchanged.
    history.value =
        (response as JSONObject).getJSONArray("versions").objects().flatMap { it.getJSONArray("items").objects() }
}
