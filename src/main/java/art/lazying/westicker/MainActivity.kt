package art.lazying.westicker

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.browser.auth.AuthTabIntent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.core.content.FileProvider
import coil.ComponentRegistry
import coil.ImageLoader
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URI

class MainActivity : ComponentActivity() {
    var authResult by mutableStateOf<Uri?>(null)
        private set

    var authCancelled by mutableStateOf(false)
        private set

    private var awaitingAuthResult = false

    private val authLauncher = AuthTabIntent.registerActivityResultLauncher(this) result@{ result ->
        if (result.resultCode == RESULT_OK && result.resultUri != null) {
            awaitingAuthResult = false
            authResult = result.resultUri
            return@result
        }
        // A non-OK result counts as a cancel only while a login is pending and no callback has
        // arrived. onNewIntent may already have stored the callback and cleared the pending flag,
        // and this keeps that callback from being overwritten as cancelled.
        if (awaitingAuthResult && authResult == null) {
            awaitingAuthResult = false
            authCancelled = true
        }
    }

    fun beginAuthentication(url: String) {
        // Earlier results are cleared before launching, so a stale callback or cancel is never
        // read as this attempt's outcome.
        authResult = null
        authCancelled = false
        awaitingAuthResult = true
        AuthTabIntent.Builder().build().launch(
            authLauncher,
            Uri.parse(url),
            "art.lazying.westicker"
        )
    }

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
        // This handles a cold start where the callback intent itself launched the activity.
        authResult = intent.data?.takeIf { uri ->
            uri.scheme == "art.lazying.westicker" &&
                uri.host == "auth" &&
                uri.path == "/complete"
        }
        enableEdgeToEdge()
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
        val components = ComponentRegistry.Builder()
            .add(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    ImageDecoderDecoder.Factory()
                } else {
                    GifDecoder.Factory()
                }
            )
            .build()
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
                StudioRoot(
                    packs = packs,
                    imageLoader = imageLoader,
                    onShareSticker = ::shareSticker
                )
            }
        }
    }

    private suspend fun shareSticker(pack: Pack, sticker: Sticker, language: String) {
        val file = withContext(Dispatchers.IO) {
            // Only GIFs from the sticker media host are downloaded.
            val source = URI(sticker.gif)
            require(
                source.scheme == "https" &&
                    source.host == "media.stickers.example" &&
                    source.port == -1 &&
                    source.userInfo == null
            )
            require(source.path.startsWith("/media/") && source.path.endsWith(".gif"))
            val connection = (source.toURL().openConnection() as HttpURLConnection).apply {
                // Redirects are not followed, so the host checks above apply to the server that
                // answers. Any 3xx reply fails the HTTP_OK check below.
                instanceFollowRedirects = false
                connectTimeout = 15000
                readTimeout = 30000
            }
            val bytes = try {
                // A failed require throws IllegalArgumentException out of shareSticker, and the
                // connection is still disconnected.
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
            // At least one byte must follow the six-byte GIF header.
            require(bytes.size > 6)
            val signature = String(bytes.copyOfRange(0, 6))
            require(signature == "GIF87a" || signature == "GIF89a")
            val directory = File(cacheDir, "stickers")
            directory.mkdirs()
            val fileName = "${pack.id}-$language-${sticker.id}.gif"
            // The pattern rejects ids containing '/', '.' or spaces, so the file always lands
            // directly in the stickers directory. For example, pack "cats", language "en" and
            // sticker "wave" give "cats-en-wave.gif".
            require(fileName.matches(Regex("[A-Za-z0-9_-]+\\.gif")))
            File(directory, fileName).also { it.writeBytes(bytes) }
        }

        val uri = FileProvider.getUriForFile(
            this,
            "$packageName.fileprovider",
            file
        )
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "image/gif"
            putExtra(Intent.EXTRA_STREAM, uri)
            // The receiving app can read the cache file only through this URI grant.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(Intent.createChooser(intent, "Save or share sticker"))
    }
}
