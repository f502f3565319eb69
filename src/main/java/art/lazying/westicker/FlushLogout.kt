/*
 * Posts a logout to the origin with the session's token and CSRF values, and reports success as a
 * Boolean rather than throwing.
 */
package art.lazying.westicker

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

suspend fun flushLogout(origin: String, session: JSONObject): Boolean = try {
    val connection = URL(origin + "/api/auth/logout").openConnection() as HttpURLConnection
    try {
        connection.requestMethod = "POST"
        connection.connectTimeout = 8000
        connection.readTimeout = 8000
        // Redirects are not followed, so a 3xx reply counts as failure.
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Origin", origin)
        connection.setRequestProperty("Authorization", "Bearer " + session.getString("token"))
        connection.setRequestProperty("X-CSRF-Token", session.getString("csrf"))
        // A 401 means the session is already gone, which counts as logged out.
        connection.responseCode in 200..299 || connection.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED
    } finally {
        connection.disconnect()
    }
} catch (e: Exception) {
    // A missing token or csrf key in the session, or any network error, also yields false.
    false
}
