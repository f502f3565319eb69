// Test stand-in for the HTTPS creator service: sign-in, packs, chat, generation, export
// and native billing, with real state kept in memory.
package art.lazying.westicker.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

fun testTls(): HttpsConfigurator {
    val pass = "changeit".toCharArray()
    val store = KeyStore.getInstance("PKCS12")
    File("target/test-tls.p12").inputStream().use { store.load(it, pass) }
    val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, pass) }
    return HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
}

internal fun startHttps(port: Int, handle: (HttpExchange) -> Unit): HttpsServer =
    HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        httpsConfigurator = testTls()
        executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        createContext("/") { ex -> ex.use(handle) }
        start()
    }

internal fun HttpsServer.shut() {
    stop(0)
    (executor as ExecutorService).shutdownNow()
}

internal fun HttpExchange.send(code: Int, type: String?, body: ByteArray = ByteArray(0)) {
    type?.let { responseHeaders.set("Content-Type", it) }
    sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
    responseBody.write(body)
}

internal fun obj(vararg kv: Pair<String, Any?>) = JSONObject().apply { kv.forEach { (k, v) -> put(k, v) } }

class CreatorService : AutoCloseable {
    private class Fail(val code: Int, message: String) : Exception(message)
    private class User(val id: String) {
        val name = id.replaceFirstChar { it.uppercase() } + " creator"
        var plan = "free"; var credits = 12; var expires = 0L; var terms = false
    }
    private class Pack(val id: String, val owner: User, val name: String, val title: String, val language: String, val refs: MutableList<String>) {
        var revision = 1; var words = listOf<String>(); var generated = false
        val versions = mutableListOf<JSONObject>(); var images = listOf<Pair<String, ByteArray>>()
    }

    // The catalog's products: id to plan and monthly credits.
    private val products = linkedMapOf("westicker.pro.monthly" to ("pro" to 100))
    private val providers = listOf("google", "apple", "github", "lazyingart")
    private val random = SecureRandom()
    private val users = HashMap<String, User>()
    private val sessions = HashMap<String, Pair<User, String>>()
    private val codes = HashMap<String, Pair<String, String>>()
    private val uploads = HashMap<String, User>()
    private val packs = LinkedHashMap<String, Pack>()
    private val purchases = HashMap<String, String>()
    private val verified = HashSet<String>()
    private val states = ConcurrentHashMap<String, String>()
    val attempts: Map<String, String> get() = states
    // Every bearer token that reached this service.
    val tokens: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val server = startHttps(0, ::handle)
    val base = "https://localhost:${server.address.port}"

    @Synchronized fun registerPurchase(token: String, product: String) { purchases[token] = product }

    @Synchronized fun nameProducts(vararg named: Pair<String, Pair<String, Int>>) { products.clear(); products.putAll(named) }

    fun binding(provider: String): String =
        MessageDigest.getInstance("SHA-256").digest("binding:$provider".toByteArray()).joinToString("") { "%02x".format(it) }

    override fun close() = server.shut()

    private fun rnd() = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    @Synchronized private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val parts = path.trim('/').split('/')
        try {
            when {
                parts[0] == "api" -> api(ex, parts.drop(1))
                ex.requestMethod == "GET" && parts.size == 2 && parts[0] == "auth" && parts[1] in providers -> {
                    val state = query(ex)["state"].orEmpty()
                    val code = rnd().also { codes[it] = parts[1] to state }
                    ex.responseHeaders.set("Location", "art.lazying.westicker://auth/complete?code=$code&state=${java.net.URLEncoder.encode(state, "UTF-8")}")
                    ex.send(302, null)
                }
                ex.requestMethod == "GET" && path in listOf("/terms.html", "/privacy.html") ->
                    ex.send(200, "text/html; charset=utf-8", "<!doctype html><title>$path</title><p>Westicker ${path.drop(1)} (test page).</p>".toByteArray())
                else -> throw Fail(404, "Not found")
            }
        } catch (e: Exception) {
            val code = when (e) { is Fail -> e.code; is JSONException -> 400; else -> 500 }
            ex.send(code, "application/json; charset=utf-8", obj("error" to (e.message ?: "Server error")).toString().toByteArray())
        }
    }

    private fun query(ex: HttpExchange) = ex.requestURI.rawQuery?.split('&')?.associate {
        it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    } ?: emptyMap()

    private fun api(ex: HttpExchange, parts: List<String>) {
        if (ex.requestHeaders.getFirst("Origin") != base) throw Fail(403, "Origin not allowed.")
        val raw = ex.requestBody.readBytes()
        val body by lazy { JSONObject(String(raw, Charsets.UTF_8).ifBlank { "{}" }) }
        val route = ex.requestMethod + " " + parts.mapIndexed { i, s -> if (i == 1 && parts[0] == "packs") "*" else s }.joinToString("/")
        val token = ex.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.substring(7)
        token?.let(tokens::add)
        if (route != "POST auth/start" && route != "POST auth/session") {
            val csrf = sessions[token]?.second ?: throw Fail(401, "Sign in again.")
            if (ex.requestMethod in listOf("POST", "PUT") && ex.requestHeaders.getFirst("X-CSRF-Token") != csrf) throw Fail(403, "Bad CSRF token.")
        }
        val user by lazy { sessions.getValue(token!!).first }
        fun pack(id: String? = parts.getOrNull(1)) = packs[id]?.takeIf { it.owner === user } ?: throw Fail(404, "Not found")
        fun words(pk: Pack) = pk.words.ifEmpty { throw Fail(400, "The table has no stickers.") }
        val out: Any? = when (route) {
            "POST auth/start" -> {
                val provider = body.optString("provider")
                if (provider !in providers) throw Fail(400, "Unknown provider.")
                obj("url" to "$base/auth/$provider?state=${rnd()}")
            }
            "POST auth/session" -> {
                val (provider, state) = codes.remove(body.optString("code")) ?: throw Fail(400, "This sign-in link is no longer valid.")
                if (state != body.optString("state")) throw Fail(400, "Sign-in state does not match.")
                val t = rnd()
                sessions[t] = users.getOrPut(provider) { User(provider) } to rnd()
                obj("token" to t, "csrf" to sessions.getValue(t).second)
            }
            "POST auth/logout" -> sessions.remove(token).let { null }
            "GET bootstrap" -> obj(
                "user" to obj("name" to user.name, "plan" to user.plan, "credits" to user.credits, "expires" to user.expires),
                "terms_accepted" to user.terms,
                "packs" to JSONArray(packs.values.filter { it.owner === user }.map(::summary)),
            )
            "POST terms/accept" -> { user.terms = true; obj("terms_accepted" to true) }
            "POST uploads" -> {
                val type = ex.requestHeaders.getFirst("Content-Type").orEmpty().substringBefore(';').trim()
                if (!type.startsWith("image/") || raw.isEmpty()) throw Fail(400, "Send a non-empty image.")
                val pk = query(ex)["pack"]?.let { pack(it) }
                val id = rnd().also { uploads[it] = user; pk?.refs?.add(it) }
                obj("id" to id, "type" to type, "size" to raw.size)
            }
            "POST packs" -> {
                if (!user.terms) throw Fail(403, "Accept the terms first.")
                val arr = body.optJSONArray("references") ?: JSONArray()
                val refs = (0 until arr.length()).map { arr.optString(it) }.toMutableList()
                if (refs.isEmpty() || refs.any { uploads[it] !== user }) throw Fail(400, "Add reference images you uploaded.")
                val name = body.optString("name")
                val pk = Pack(rnd(), user, name, body.optString("title").ifBlank { name }, body.optString("language", "en"), refs)
                packs[pk.id] = pk
                full(pk)
            }
            "GET packs/*" -> full(pack())
            "POST packs/*/chat" -> {
                val pk = pack()
                val msg = body.optString("message").ifBlank { throw Fail(400, "Say what the stickers should show.") }
                val words = Regex("[\\p{L}\\p{N}]+").findAll(msg).map { it.value.lowercase() }.distinct().take(12).toList()
                obj("reply" to "Here is a table of ${words.size} stickers: ${words.joinToString(", ")}", "table" to items(words), "revision" to pk.revision)
            }
            "PUT packs/*/table" -> {
                val pk = pack()
                if (body.optInt("revision", -1) != pk.revision) throw Fail(409, "This table changed (revision ${pk.revision}). Reload the pack before saving.")
                val arr = body.optJSONArray("items") ?: JSONArray()
                pk.words = (0 until arr.length()).map { arr.optJSONObject(it)?.optString("word").orEmpty().trim() }.filter { it.isNotEmpty() }
                pk.revision++
                full(pk)
            }
            "POST packs/*/quote" -> obj("kind" to body.optString("kind"), "cost" to words(pack()).size, "credits" to user.credits)
            "POST packs/*/generate" -> {
                val pk = pack()
                val words = words(pk)
                if (user.credits < words.size) throw Fail(402, "Not enough credits.")
                user.credits -= words.size
                pk.images = words.mapIndexed { i, w -> "${(i + 1).toString().padStart(2, '0')}-${w.replace(Regex("[^\\p{L}\\p{N}]+"), "-")}.png" to png(w) }
                pk.generated = true
                pk.versions += obj("revision" to pk.revision, "items" to JSONArray(words.zip(pk.images) { w, f -> obj("word" to w, "image" to f.first) }))
                full(pk)
            }
            "GET packs/*/versions" -> obj("versions" to JSONArray(pack().versions))
            "GET packs/*/export" -> {
                val pk = pack()
                if (!pk.generated) throw Fail(409, "Generate the pack first.")
                val bytes = ByteArrayOutputStream()
                ZipOutputStream(bytes).use { zip -> pk.images.forEach { (f, png) -> zip.putNextEntry(ZipEntry(f)); zip.write(png) } }
                bytes.toByteArray()
            }
            "GET billing/native/catalog" -> obj("providers" to obj("google" to obj(
                "binding" to binding(user.id),
                "products" to JSONObject().apply { products.forEach { (id, plan) -> put(id, obj("plan" to plan.first, "credits" to plan.second)) } },
                "purchase_enabled" to true, "base_plan" to "monthly",
            )))
            "POST billing/native/prepare" -> {
                if (body.optString("provider") != "google" || body.optString("product") !in products) throw Fail(400, "Unknown product.")
                val attempt = body.optString("attempt").ifBlank { throw Fail(400, "Missing attempt.") }
                states[attempt] = "prepared"
                obj("binding" to binding(user.id), "attempt" to attempt)
            }
            "POST billing/native/outcome" -> {
                val attempt = body.optString("attempt")
                if (!states.containsKey(attempt)) throw Fail(404, "Unknown attempt.")
                states[attempt] = body.optString("state")
                JSONObject()
            }
            "POST billing/native/verify" -> {
                val token = body.optString("token")
                val bought = products[purchases[token]]
                val ok = body.optString("provider") == "google" && bought != null
                if (ok && verified.add(token)) {
                    user.plan = bought!!.first; user.credits += bought.second; user.expires = System.currentTimeMillis() / 1000 + 30 * 86400
                }
                obj("verified" to ok, "active" to ok)
            }
            else -> throw Fail(404, "Not found")
        }
        when (out) {
            null -> ex.send(204, null)
            is ByteArray -> ex.send(200, "application/zip", out)
            else -> ex.send(200, "application/json; charset=utf-8", out.toString().toByteArray())
        }
    }

    private fun items(words: List<String>) = JSONArray(words.map { obj("word" to it) })

    private fun summary(pk: Pack) = obj("id" to pk.id, "name" to pk.name, "title" to pk.title, "language" to pk.language, "revision" to pk.revision)

    private fun full(pk: Pack) = summary(pk).put("items", items(pk.words)).put("references", JSONArray(pk.refs)).put("generated", pk.generated)

    private fun png(word: String): ByteArray {
        val img = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        img.setRGB(0, 0, 64, 64, IntArray(64 * 64) { word.hashCode() and 0xFFFFFF }, 0, 64)
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }
}
