/*
 * Loads the sticker catalog from a bundled JSON asset, shows it as a searchable, per-language grid
 * with favorites and a preview dialog, and shares a chosen GIF through the system chooser. In
 * onCreate the activity parses catalog.json into Pack and Sticker values and builds one Coil
 * ImageLoader that can animate GIFs. It then passes both, along with shareSticker as the download
 * action, to StudioRoot. It also runs a browser sign-in through an Auth Tab and exposes the
 * outcome as Compose state. That state is set from the tab result, a callback intent delivered to
 * onNewIntent, or the launching intent on first creation. Catalog keeps the chosen language and
 * favorite packs in SharedPreferences and calls its save lambda for each download.
 */
package art.lazying.westicker

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.browser.auth.AuthTabIntent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import coil.ComponentRegistry
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.compose.rememberAsyncImagePainter
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    /**
     * Compose state, so UI reading it recomposes when it changes; it is readable from outside but
     * only written inside the activity, and stays null until a callback URI arrives.
     */
    var authResult by mutableStateOf<Uri?>(null)
        private set

    /**
     * Becomes true only when a tab this activity launched returns without a URI before any result
     * was recorded by another path.
     */
    var authCancelled by mutableStateOf(false)
        private set

    /**
     * Plain field rather than state; it marks that beginAuthentication launched a tab whose
     * outcome is still unknown, so stray cancel results are ignored.
     */
    private var awaitingAuthResult = false

    /**
     * Registered as a property initializer so it exists before the activity starts, which the
     * activity result API requires; a successful result with a URI wins outright and ends the
     * pending flow.
     */
    private val authLauncher = AuthTabIntent.registerActivityResultLauncher(this) result@{ result ->
        if (result.resultCode == RESULT_OK && result.resultUri != null) {
            awaitingAuthResult = false
            authResult = result.resultUri
            return@result
        }
        // A cancel counts only while a flow is pending and nothing arrived; if onNewIntent already
        // delivered the callback it cleared the pending flag, so the later cancel result changes
        // nothing.
        if (awaitingAuthResult && authResult == null) {
            awaitingAuthResult = false
            authCancelled = true
        }
    }

    /**
     * Both outputs are reset before launching so UI cannot read a stale URI or cancel flag from an
     * earlier attempt; the last argument is the redirect scheme the tab watches for, the same
     * scheme accepted in onNewIntent and onCreate.
     */
    fun beginAuthentication(url: String) {
        authResult = null
        authCancelled = false
        awaitingAuthResult = true
        AuthTabIntent.Builder().build().launch(
            authLauncher,
            Uri.parse(url),
            "art.lazying.westicker"
        )
    }

    /**
     * Call after consuming the outcome; clearing the pending flag also keeps a late cancel result
     * from setting authCancelled.
     */
    fun clearAuthenticationResult() {
        awaitingAuthResult = false
        authResult = null
        authCancelled = false
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent.data?.takeIf { uri ->
            uri.scheme == "art.lazying.westicker" &&
                uri.host == "auth" &&
                uri.path == "/complete"
        }?.let { callback ->
            awaitingAuthResult = false
            authResult = callback
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This handles a cold start where the callback intent itself launched the activity. A
        // recreated activity keeps that intent, so only the first creation reads it.
        if (savedInstanceState == null) authResult = intent.data?.takeIf { uri ->
            uri.scheme == "art.lazying.westicker" &&
                uri.host == "auth" &&
                uri.path == "/complete"
        }
        enableEdgeToEdge()
        // The asset is read whole on the main thread; any missing key in it makes the JSON calls
        // below throw and onCreate fail.
        val json = assets.open("catalog.json").bufferedReader().use { it.readText() }
        val array = JSONObject(json).getJSONArray("packs")
        val packs = (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            val stickerMap = item.getJSONObject("stickers")
            Pack(
                item.getString("id"),
                item.getString("english"),
                item.getString("name"),
                item.getString("banner"),
                listOf("en", "zh", "ja").associateWith { language ->
                    val stickerArray = stickerMap.getJSONArray(language)
                    (0 until stickerArray.length()).map { stickerIndex ->
                        val stickerItem = stickerArray.getJSONObject(stickerIndex)
                        Sticker(
                            stickerItem.getString("id"),
                            stickerItem.getString("label"),
                            stickerItem.getString("gif"),
                            stickerItem.getString("poster")
                        )
                    }
                }
            )
        }
        // ImageDecoderDecoder needs the platform ImageDecoder from API 28; older devices fall back
        // to GifDecoder, and either one lets Coil play GIF frames instead of showing only the
        // first.
        val components = ComponentRegistry.Builder()
            .add(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    ImageDecoderDecoder.Factory()
                } else {
                    GifDecoder.Factory()
                }
            )
            .build()
        // A single loader is shared by every image in the screen, so all of them share its caches
        // and decoders.
        val imageLoader = ImageLoader.Builder(this)
            .components(components)
            .build()
        setContent {
            MaterialTheme(
                colorScheme = lightColorScheme(
                    primary = Color(0xFFCB315E),
                    primaryContainer = Color(0xFFFFE4ED),
                    onPrimaryContainer = Color(0xFF762340),
                    secondary = Color(0xFF007F79),
                    background = Color(0xFFFAFAFC),
                    surface = Color.White
                )
            ) {
                // shareSticker is passed as a suspend function reference matching Catalog's save
                // signature of pack, sticker and language code.
                StudioRoot(
                    packs = packs,
                    imageLoader = imageLoader,
                    onShareSticker = ::shareSticker
                )
            }
        }
    }

    /**
     * Network and file work run on the IO dispatcher, and the share intent is started afterwards
     * on the caller's coroutine; any failed require throws IllegalArgumentException to the caller,
     * which Catalog turns into a snackbar.
     */
    private suspend fun shareSticker(pack: Pack, sticker: Sticker, language: String) {
        val file = withContext(Dispatchers.IO) {
            // Only GIFs from the sticker media host are downloaded.
            val source = URI(sticker.gif)
            // A port of -1 means the URI names no explicit port, so only the default HTTPS port on
            // that exact host is allowed.
            require(
                source.scheme == "https" &&
                    source.host == "media.stickers.example" &&
                    source.port == -1 &&
                    source.userInfo == null
            )
            require(source.path.startsWith("/media/") && source.path.endsWith(".gif"))
            val connection = (source.toURL().openConnection() as HttpURLConnection).apply {
                // Redirects are not followed, so the bytes always come from the host checked
                // above.
                instanceFollowRedirects = false
                connectTimeout = 15000
                readTimeout = 30000
            }
            val bytes = try {
                // Anything but 200, including a 3xx redirect left unfollowed above, aborts the
                // download.
                require(connection.responseCode == HttpURLConnection.HTTP_OK)
                connection.inputStream.use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) {
                            break
                        }
                        // Download is capped at 3,000,000 bytes.
                        require(output.size() + count <= 3_000_000)
                        output.write(buffer, 0, count)
                    }
                    output.toByteArray()
                }
            } finally {
                connection.disconnect()
            }
            // More than six bytes are needed to read the six-byte GIF header at all.
            require(bytes.size > 6)
            val signature = String(bytes.copyOfRange(0, 6))
            require(signature == "GIF87a" || signature == "GIF89a")
            val directory = File(cacheDir, "stickers")
            directory.mkdirs()
            // With pack cats, language en and sticker 001 the name is cats-en-001.gif; any id
            // holding a slash, dot or space fails the pattern, keeping the file inside the
            // stickers directory, and a repeat save of the same sticker overwrites it.
            val fileName = "${pack.id}-$language-${sticker.id}.gif"
            require(fileName.matches(Regex("[A-Za-z0-9_-]+\\.gif")))
            File(directory, fileName).also { it.writeBytes(bytes) }
        }

        // The authority must match a FileProvider declared for this package whose paths cover the
        // cache stickers directory, or this call throws.
        val uri = FileProvider.getUriForFile(
            this,
            "$packageName.fileprovider",
            file
        )
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "image/gif"
            putExtra(Intent.EXTRA_STREAM, uri)
            // The read grant lets whichever app is picked in the chooser open the content URI
            // without file access of its own.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(Intent.createChooser(intent, "Save or share sticker"))
    }
}

/**
 * Renders the catalog screen; all screen state is remembered locally, and save is called with the
 * current language when a sticker is confirmed.
 */
@Composable
fun Catalog(packs: List<Pack>, loader: ImageLoader, save: suspend (Pack, Sticker, String) -> Unit, savedOnly: Boolean = false) {
    val context = LocalContext.current; val prefs = remember { context.getSharedPreferences("catalog", Context.MODE_PRIVATE) }
    // The favorites set is copied into a new immutable set, since the one SharedPreferences
    // returns must not be modified; onlySaved is keyed on savedOnly so it resets when that
    // parameter changes; packs.first() throws if packs is empty.
    var language by remember { mutableStateOf(prefs.getString("language", "en") ?: "en") }; var saved by remember { mutableStateOf(prefs.getStringSet("favorites", emptySet())!!.toSet()) }; var onlySaved by remember(savedOnly) { mutableStateOf(savedOnly) }; var query by remember { mutableStateOf("") }; var packId by remember { mutableStateOf(packs.first().id) }; var motion by remember { mutableStateOf(true) }; var preview by remember { mutableStateOf<Pair<Pack, Sticker>?>(null) }; var guide by remember { mutableStateOf(false) }; var saving by remember { mutableStateOf(false) }
    val snackbar = remember { SnackbarHostState() }; val scope = rememberCoroutineScope()
    // The query is matched case-insensitively against english and name joined together, and an
    // empty query matches every pack; the favorites filter applies only while onlySaved is on.
    val shown = packs.filter { (!onlySaved || it.id in saved) && "${it.english}${it.name}".contains(query, true) }
    // When the remembered pack is filtered out, the first visible pack is shown instead; selected
    // is null only when no pack passes the filters.
    val selected = shown.find { it.id == packId } ?: shown.firstOrNull()
    // Ignores new requests while a save is still running.
    fun download(pack: Pack, sticker: Sticker) {
        // The same flag disables the preview's save button, so only one save runs at a time.
        if (saving) return
        saving = true
        // The flag is cleared in finally, so both success and failure re-enable saving; any
        // exception from save shows the snackbar instead of crashing.
        scope.launch { try { save(pack, sticker, language) } catch (e: Exception) { snackbar.showSnackbar("Couldn't save this GIF. Check your connection and try again.") } finally { saving = false } }
    }
    Scaffold(
        topBar = {
            CompactStudioTopBar("WeSticker", {}) {
                IconButton(onClick = { onlySaved = !onlySaved }) { Icon(if (onlySaved) Icons.Outlined.Favorite else Icons.Outlined.FavoriteBorder, "Saved collections") }
                IconButton(onClick = { guide = true }) { Icon(Icons.Outlined.Info, null) }
            }
        },
        snackbarHost = { SnackbarHost(snackbar) }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp)) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                label = { Text("Search stickers, collections, or languages") },
                leadingIcon = { Icon(Icons.Outlined.Search, null) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp)
            )
            // BoxWithConstraints supplies maxWidth, which chooses between the side-list and
            // top-row layouts below.
            BoxWithConstraints(Modifier.weight(1f)) {
                @Composable
                fun packItem(pack: Pack, modifier: Modifier) {
                    // The selected pack's background fades to primaryContainer over 160 ms rather
                    // than switching at once.
                    val background by animateColorAsState(if (selected?.id == pack.id) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface, tween(160), label = "Collection selection")
                    Surface(onClick = { packId = pack.id }, modifier = modifier, shape = RoundedCornerShape(8.dp), color = background) {
                        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                            AsyncImage("file:///android_asset${pack.stickers[language]!!.first().poster}", null, loader, Modifier.size(44.dp))
                            Text(pack.english, Modifier.padding(start = 8.dp).weight(1f), maxLines = 2, style = MaterialTheme.typography.labelLarge)
                        }
                    }
                }

                @Composable
                fun content(modifier: Modifier) {
                    Column(modifier) {
                        if (selected == null) {
                            Text("No collections found", Modifier.padding(20.dp))
                        } else {
                            Row(Modifier.padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text(selected.english, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                                    Text("${selected.stickers[language]!!.size} GIFs", style = MaterialTheme.typography.bodySmall)
                                }
                                // Each toggle builds a new set and writes it, so the stored
                                // preference is always a fresh instance rather than the one read
                                // back.
                                IconButton(onClick = { saved = if (selected.id in saved) saved - selected.id else saved + selected.id; prefs.edit().putStringSet("favorites", saved).apply() }) { Icon(if (selected.id in saved) Icons.Outlined.Favorite else Icons.Outlined.FavoriteBorder, "Save collection") }
                            }
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                                for ((code, name) in listOf("en" to "English", "ja" to "\u65e5\u672c\u8a9e", "zh" to "\u4e2d\u6587")) {
                                    // Changing language updates the grid at once and is persisted
                                    // so it is restored the next time the screen is built.
                                    FilterChip(selected = language == code, onClick = { language = code; prefs.edit().putString("language", code).apply() }, label = { Text(name) })
                                }
                                Spacer(Modifier.weight(1f))
                                // This toggle switches every grid cell and the preview between the
                                // remote animated GIF and the local static poster.
                                IconButton(onClick = { motion = !motion }) { Icon(if (motion) Icons.Outlined.Pause else Icons.Outlined.PlayArrow, if (motion) "Pause animations" else "Play animations") }
                            }
                            LazyVerticalGrid(GridCells.Adaptive(110.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Keys combine pack, language and sticker ids so grid items keep
                                // distinct identities when the pack or language switches.
                                items(selected.stickers[language]!!, key = { selected.id + language + it.id }) { sticker ->
                                    Surface(onClick = { preview = selected to sticker }, shape = RoundedCornerShape(8.dp)) { AsyncImage(if (motion) sticker.gif else "file:///android_asset${sticker.poster}", sticker.label, loader, Modifier.aspectRatio(1f)) }
                                }
                            }
                        }
                    }
                }

                // At 700 dp or wider the packs form a 210 dp side list beside the grid; narrower
                // screens get a horizontal row of 185 dp cards above it.
                if (maxWidth >= 700.dp) {
                    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        LazyColumn(Modifier.width(210.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) { items(shown) { p -> packItem(p, Modifier.fillParentMaxWidth()) } }
                        content(Modifier.weight(1f))
                    }
                } else Column { LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { items(shown) { p -> packItem(p, Modifier.width(185.dp)) } }; content(Modifier.weight(1f)) }
            }
        }
    }
    // The poster serves as both placeholder and error image, so a failed GIF load still shows the
    // still frame; the dialog stays open after saving and its button is disabled while a save
    // runs.
    preview?.let { (pack, sticker) -> AlertDialog(onDismissRequest = { preview = null }, confirmButton = { TextButton(enabled = !saving, onClick = { download(pack, sticker) }) { Text("Save to WhatsApp") } }, dismissButton = { TextButton(onClick = { preview = null }) { Text("Close") } }, title = { Text(sticker.label) }, text = { val placeholder = rememberAsyncImagePainter("file:///android_asset${sticker.poster}", loader); AsyncImage(if (motion) sticker.gif else "file:///android_asset${sticker.poster}", sticker.label, loader, Modifier.fillMaxWidth().aspectRatio(1f), placeholder, placeholder) }) }
    // Informational only: closing it just clears the guide flag and changes no other state.
    if (guide) AlertDialog(onDismissRequest = { guide = false }, confirmButton = { TextButton(onClick = { guide = false }) { Text("Got it") } }, title = { Text("How downloads work") }, text = { Text("Tap a GIF to preview it at a larger size, then save it when ready.\n\nWhatsApp opens in a chooser so you can select your friend or group chat. WhatsApp works best with one GIF at a time. It can add a short wait before a GIF appears in chat; that timing is controlled by WhatsApp, not WeSticker.") })
}
