/*
 * Sends an authenticated request to a path under the session's origin on the IO dispatcher and
 * parses the reply body as a JSON object. A null body makes it a GET, and any other body is posted
 * as JSON. A status outside 200..299 raises an error, and the connection is disconnected whether
 * the call succeeds or throws.
 */
package art.lazying.westicker

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun apiResult(
    session: BillingSession,
    path: String,
    body: JSONObject?
): JSONObject = withContext(Dispatchers.IO) {
    val connection = URL(session.origin + path).openConnection() as HttpURLConnection
    try {
        connection.requestMethod = if (body == null) "GET" else "POST"
        connection.connectTimeout = 15_000
        connection.readTimeout = 45_000
        // With redirects not followed, a 3xx reply falls outside 200..299 and raises the error
        // rather than being fetched.
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Origin", session.origin)
        connection.setRequestProperty("Authorization", "Bearer ${session.token}")
        connection.setRequestProperty("X-CSRF-Token", session.csrf)
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        if (connection.responseCode !in 200..299) error("Verification unavailable")
        JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
    } finally {
        connection.disconnect()
    }
}
