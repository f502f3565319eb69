/*
 * Keeps the client state for the remote creator service and makes every call to it. Each suspend
 * method sends JSON through request, which runs on the IO dispatcher and attaches the saved token
 * and csrf. The reply is then copied into Compose state that the screens read. Callers wrap these
 * methods in run, which sets busy, clears error and turns any exception into a message. Signing in
 * stores the session and calls refresh; configure with a new address and signOut both end in
 * forget, which clears the session and all pack state.
 */
package art.lazying.westicker

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Reads every element as an object, so getJSONObject throws JSONException if any element is not an
 * object. An empty array gives an empty list.
 */
fun JSONArray.objects(): List<JSONObject> = List(length()) { getJSONObject(it) }

/**
 * The HTTPS creator service as Compose state: the service address and session live in
 * SharedPreferences, everything else is loaded from the service.
 */
internal class CloudStudioStore(val context: Context) {
    /**
     * A private preferences file holding base, token, csrf and per-account billing entries, whose
     * keys have the form "billing <origin> <owner>".
     */
    private val prefs = context.getSharedPreferences("cloud-studio", Context.MODE_PRIVATE)

    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
    /**
     * Starts from whether a token was saved, so the session survives restarts. user and library
     * stay empty until refresh runs.
     */
    var signedIn by mutableStateOf(saved("token").isNotEmpty())
        private set
    // True once the service answered for the current address and session.
    var loaded by mutableStateOf(false)
        private set
    var user by mutableStateOf(JSONObject())
        private set
    var termsAccepted by mutableStateOf(false)
        private set
    var library by mutableStateOf<List<JSONObject>>(emptyList())
        private set
    var pack by mutableStateOf<JSONObject?>(null)
        private set
    // The open pack's revision, which a save of its table must match.
    val revision get() = pack?.getInt("revision") ?: 0
    /**
     * Holds only the word of each item of the open pack, in table order. The default table in save
     * is rebuilt from this list, so no other item fields are sent back.
     */
    var words by mutableStateOf<List<String>>(emptyList())
    var messages by mutableStateOf<List<Pair<String, String>>>(emptyList())
    /**
     * Set from a chat reply that carries a table, and cleared by save.
     */
    var proposal by mutableStateOf<JSONObject?>(null)
    var references by mutableStateOf<List<JSONObject>>(emptyList())
    var quote by mutableStateOf<JSONObject?>(null)
    // True while the new-character form is shown; its references wait for that character.
    var creating by mutableStateOf(false)

    /**
     * A missing key reads as "", so callers test isNotEmpty instead of checking for null.
     */
    private fun saved(key: String) = prefs.getString(key, "").orEmpty()

    fun base(): String = saved("base")

    // Only an https:// address is kept; another one is refused with a message. A changed address
    // ends the local session, so the old token never goes to another host.
    fun configure(address: String): Boolean {
        val value = address.trim().trimEnd('/')
        if (!value.startsWith("https://") || Uri.parse(value).host.isNullOrEmpty()) {
            error = "Enter an https:// address for the creator service."
            return false
        }
        if (value != base()) forget()
        prefs.edit().putString("base", value).apply()
        error = null
        // Reset so the screen waits for a fresh refresh against the stored address.
        loaded = false
        return true
    }

    /**
     * Null when signed out. Otherwise it is a snapshot of the address, token and csrf for billing
     * calls.
     */
    fun billingSession(): BillingSession? =
        if (signedIn) BillingSession(base(), saved("token"), saved("csrf")) else null

    /**
     * The key combines the session's origin and the owner, so each service and account keeps its
     * own billing record. A pair never written reads as "".
     */
    fun billingRead(target: BillingSession, owner: String): String =
        saved("billing ${target.origin} $owner")

    fun billingWrite(target: BillingSession, owner: String, value: String) {
        prefs.edit().putString("billing ${target.origin} $owner", value).apply()
    }

    /**
     * busy is cleared in finally even when block throws. Exceptions stop here, so callers learn of
     * a failure only through error, which holds the message or a fixed text when the exception has
     * none.
     */
    suspend fun run(block: suspend () -> Unit) {
        busy = true
        error = null
        try {
            block()
        } catch (failure: Exception) {
            error = failure.message ?: "Creator service unavailable"
        } finally {
            busy = false
        }
    }

    private suspend fun request(path: String, body: ByteArray? = null, method: String? = null, type: String = "application/json") =
        withContext(Dispatchers.IO) {
            // check throws IllegalStateException with this text, and run shows it as the error.
            check(base().isNotEmpty()) { "Set the HTTPS creator service first." }
            requestBytes(base(), path, method, body, saved("token"), saved("csrf"), type)
        }

    /**
     * JSONTokener.nextValue accepts an object, array or bare value, so callers cast to the type
     * they expect. A null body sends no bytes, and a null method is passed on to requestBytes
     * unchanged.
     */
    suspend fun api(path: String, body: JSONObject? = null, method: String? = null): Any =
        JSONTokener(String(request(path, body?.toString()?.toByteArray(), method), Charsets.UTF_8)).nextValue()

    private fun packPath() = "/api/packs/" + pack!!.getString("id")

    /**
     * Pack replies from open, save and generate pass through here, which keeps words in step with
     * pack.
     */
    private fun show(value: JSONObject) {
        pack = value
        words = value.getJSONArray("items").objects().map { it.getString("word") }
    }

    suspend fun startLogin(provider: StudioProvider): String =
        (api("/api/auth/start", JSONObject().put("provider", provider.id)) as JSONObject).getString("url")

    /**
     * The redirect must carry both code and state. They are exchanged for a token and csrf, which
     * are saved before signedIn flips and refresh loads the account.
     */
    suspend fun finishLogin(uri: Uri) {
        val code = uri.getQueryParameter("code")
        val state = uri.getQueryParameter("state")
        check(!code.isNullOrEmpty() && !state.isNullOrEmpty()) { "Sign-in did not complete. Try again." }
        val session = api("/api/auth/session", JSONObject().put("code", code).put("state", state)) as JSONObject
        prefs.edit().putString("token", session.getString("token")).putString("csrf", session.getString("csrf")).apply()
        signedIn = true
        refresh()
    }

    suspend fun refresh() {
        // Without an address the screen asks for one.
        if (base().isEmpty()) return
        try {
            // When signed out nothing is fetched, but loaded still becomes true so the screen can
            // show its sign-in state.
            if (signedIn) {
                val value = api("/api/bootstrap") as JSONObject
                user = value.getJSONObject("user")
                termsAccepted = value.optBoolean("terms_accepted")
                library = value.getJSONArray("packs").objects()
            }
            loaded = true
        } catch (failure: Exception) {
            // loaded is cleared and the exception rethrown so that run reports it.
            loaded = false
            throw failure
        }
    }

    suspend fun acceptTerms() {
        api("/api/terms/accept", JSONObject())
        refresh()
    }

    suspend fun signOut() {
        // Token and csrf are captured here because forget removes them afterwards.
        val session = JSONObject().put("token", saved("token")).put("csrf", saved("csrf"))
        withContext(Dispatchers.IO) { flushLogout(base(), session) }
        // The local session ends whether or not the service confirmed the logout.
        forget()
    }

    private fun forget() {
        prefs.edit().remove("token").remove("csrf").apply()
        signedIn = false
        user = JSONObject()
        library = emptyList()
        pack = null
        messages = emptyList()
        proposal = null
        references = emptyList()
        quote = null
        creating = false
    }

    /**
     * Opening a pack drops the previous pack's chat, proposal and quote. references and creating
     * are left as they are.
     */
    suspend fun open(p: JSONObject) {
        show(api("/api/packs/" + p.getString("id")) as JSONObject)
        messages = emptyList()
        proposal = null
        quote = null
    }

    /**
     * Every waiting reference is sent by id with the new pack and then cleared. refresh adds the
     * pack to library before open loads it in full.
     */
    suspend fun create(name: String, title: String, language: String) {
        val body = JSONObject().put("name", name).put("title", title).put("language", language)
            .put("references", JSONArray(references.map { it.getString("id") }))
        val created = api("/api/packs", body) as JSONObject
        references = emptyList()
        refresh()
        open(created)
    }

    // References go to the open pack, or wait for the next new character while its form is shown.
    suspend fun upload(uri: Uri) {
        // While creating is true, target is null even with a pack open, so the upload is not tied
        // to that pack.
        val target = pack?.takeUnless { creating }
        // Falls back to image/png when the resolver reports no type.
        val type = context.contentResolver.getType(uri) ?: "image/png"
        val bytes = withContext(Dispatchers.IO) { context.contentResolver.openInputStream(uri)!!.use { it.readBytes() } }
        val path = "/api/uploads" + (target?.let { "?pack=" + Uri.encode(it.getString("id")) } ?: "")
        // The bytes are sent raw with their own content type, not as JSON. The reply object is
        // kept only when no pack is the target.
        val value = JSONObject(String(request(path, bytes, "POST", type), Charsets.UTF_8))
        if (target == null) references = references + value
    }

    suspend fun chat(input: String) {
        val result = api(packPath() + "/chat", JSONObject().put("message", input)) as JSONObject
        messages = messages + ("You" to input) + ("Aya" to result.getString("reply"))
        // Only a reply containing table becomes a proposal; any other reply clears the previous
        // one.
        proposal = result.takeIf { it.has("table") }
    }

    /**
     * Called with no arguments, it saves the current words under the current revision, while a
     * chat proposal passes its own table. The pack in the reply replaces the local one through
     * show, bringing its new revision.
     */
    suspend fun save(proposed: JSONArray = JSONArray(words.map { JSONObject().put("word", it) }), revision: Int = this.revision) {
        show(api(packPath() + "/table", JSONObject().put("items", proposed).put("revision", revision), "PUT") as JSONObject)
        proposal = null
    }

    suspend fun getQuote(kind: String) {
        quote = api(packPath() + "/quote", JSONObject().put("kind", kind)) as JSONObject
    }

    suspend fun generate() {
        // Needs a quote from getQuote first. Its kind is reused and the quote is cleared before
        // the call, so after a failed generate the user must request a new quote.
        val kind = quote!!.getString("kind")
        quote = null
        show(api(packPath() + "/generate", JSONObject().put("kind", kind)) as JSONObject)
        // refresh follows so that library reflects the generated pack.
        refresh()
    }

    suspend fun export() {
        val id = pack!!.getString("id")
        val data = request(packPath() + "/export")
        // The pack id is URL-encoded in the name, so an id containing slashes still lands directly
        // in the stickers cache folder. mkdirs creates that folder on first use.
        val file = File(File(context.cacheDir, "stickers").apply { mkdirs() }, "pack-${Uri.encode(id)}.zip")
        withContext(Dispatchers.IO) { writeExport(file, data) }
        val share = Intent(Intent.ACTION_SEND).apply {
            type = "application/zip"
            // The URI comes from the app's FileProvider authority, and the read grant lets the
            // chosen app open the zip.
            putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file))
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(share, "Share sticker pack"))
    }
}
