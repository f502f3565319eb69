// Test stand-in for the sticker media host media.stickers.example: serves a 1x1 GIF89a,
// a different colour per path, for exactly the gif URLs of a sticker catalog.
package art.lazying.westicker.stubs

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.URI

class MediaHost(catalog: File) : AutoCloseable {
    private val gifs = HashMap<String, ByteArray>()

    init {
        val packs = JSONObject(catalog.readText()).optJSONArray("packs") ?: JSONArray()
        for (i in 0 until packs.length()) {
            val stickers = packs.optJSONObject(i)?.optJSONObject("stickers") ?: continue
            for (lang in stickers.keys()) {
                val list = stickers.optJSONArray(lang) ?: continue
                for (j in 0 until list.length()) {
                    val url = list.optJSONObject(j)?.optString("gif").orEmpty()
                    if (url.isNotEmpty()) gifs.getOrPut(URI(url).path) { gif((gifs.size + 1) * 0x2F5A17 and 0xFFFFFF) }
                }
            }
        }
    }

    private val server = startHttps(443) { ex ->
        ex.requestBody.readBytes()
        val body = gifs[ex.requestURI.path]
        if (ex.requestMethod == "GET" && body != null) ex.send(200, "image/gif", body)
        else ex.send(404, "application/json; charset=utf-8", """{"error":"Not found"}""".toByteArray())
    }

    override fun close() = server.shut()

    private fun gif(rgb: Int) = "GIF89a".toByteArray() + byteArrayOf(
        1, 0, 1, 0, 0x80.toByte(), 0, 0,
        (rgb shr 16).toByte(), (rgb shr 8).toByte(), rgb.toByte(), 0, 0, 0,
        0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0,
        2, 2, 0x44, 1, 0, 0x3B,
    )
}
