/*
 * Sends one HTTP request to base plus path and returns the response body; a non-2xx status becomes
 * an IllegalStateException carrying the server's message.
 */
package art.lazying.westicker

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

suspend fun requestBytes(base: String, path: String, method: String?, body: ByteArray?, auth: String, csrfValue: String, contentType: String): ByteArray {
    val connection = URL(base + path).openConnection() as HttpURLConnection
    return try {
        // With no explicit method, a request with a body is a POST and one without is a GET.
        connection.requestMethod = method ?: if (body == null) "GET" else "POST"
        connection.connectTimeout = 15000
        connection.readTimeout = 100000
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Origin", base)
        if (auth.isNotBlank()) connection.setRequestProperty("Authorization", "Bearer $auth")
        if (csrfValue.isNotBlank()) connection.setRequestProperty("X-CSRF-Token", csrfValue)
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", contentType)
            connection.outputStream.use { it.write(body) }
        }
        val status = connection.responseCode
        // Error bodies come from errorStream, which may be null; that case yields an empty array.
        val data = (if (status in 200..299) connection.inputStream else connection.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
        // The message is the JSON "error" field, else "Request failed"; a non-JSON or empty body
        // gives "Creator service unavailable".
        if (status !in 200..299) throw IllegalStateException(try { JSONObject(String(data, Charsets.UTF_8)).optString("error", "Request failed") } catch (e: Exception) { "Creator service unavailable" })
        data
    } finally {
        connection.disconnect()
    }
}
