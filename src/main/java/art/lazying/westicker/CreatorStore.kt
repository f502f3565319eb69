/*
 * Holds one sticker draft as Compose state and keeps it in sync with a JSON file in the app's
 * studio folder, while caption lists and theme keywords come from a bundled asset. The constructor
 * loads any saved draft, and each later update replaces the state and writes it back. importPhoto
 * stores a downscaled PNG copy of a picked image and clears both confirmation flags. export needs
 * both flags set, draws a 320x320 sticker with one caption into the cache folder, and offers it
 * through a share chooser.
 */
package art.lazying.westicker

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.util.AtomicFile
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The pattern allows only letters, digits and hyphens before .png, so a name read from disk cannot
 * contain a slash and File(root, name) stays inside root. The UUID names that importPhoto creates
 * always fit this pattern.
 */
private val photoName = Regex("[A-Za-z0-9-]+\\.png")

class CreatorStore(private val context: Context) {

    private val root = File(context.filesDir, "studio").apply { mkdirs() }
    private val file = AtomicFile(File(root, "draft.json"))
    // This is cleared when the saved draft cannot be parsed, so update then keeps changes in
    // memory only and leaves the unreadable file untouched.
    private var writable = true

    // The asset is read once per instance, and a missing or malformed asset makes the constructor
    // throw.
    val plans = JSONObject(context.assets.open("creator-plans.json").bufferedReader().use { it.readText() })

    var draft by mutableStateOf(CreatorDraft())
        private set

    var error by mutableStateOf<String?>(null)

    init {
        if (file.baseFile.exists()) {
            try {
                // A missing required key or bad JSON throws into the catch below. A missing photo,
                // or one that fails the name pattern, loads as null instead.
                val value = JSONObject(String(file.readFully(), Charsets.UTF_8))
                val labels = value.getJSONArray("labels")
                draft = CreatorDraft(
                    name = value.getString("name"),
                    title = value.getString("title"),
                    language = value.getString("language"),
                    theme = value.getString("theme"),
                    labels = List(labels.length()) { labels.getString(it) },
                    photo = value.optString("photo").takeIf(photoName::matches),
                    rights = value.optBoolean("rights"),
                    locked = value.optBoolean("locked")
                )
            } catch (_: Exception) {
                // The draft stays at its defaults, and only the error message tells the user what
                // happened.
                writable = false
                error = "The saved draft could not be opened. Its files were preserved."
            }
        }
        // A new draft, or one saved with no labels, gets the "daily" English captions. If the
        // asset lacks that theme or language, the constructor throws.
        if (draft.labels.isEmpty()) draft = draft.copy(labels = captions("daily", "en"))
    }

    fun photoFile() = draft.photo?.let { File(root, it) }

    fun captions(theme: String, language: String): List<String> {
        // getJSONObject and getJSONArray throw JSONException when the theme or the language is
        // absent.
        val values = plans.getJSONObject("themes").getJSONObject(theme).getJSONArray(language)
        return List(values.length()) { values.getString(it) }
    }

    // Theme whose keywords occur most often in the text; ties go to the alphabetically first theme.
    fun match(text: String): String {
        // A keyword adds one point if it appears anywhere in the text, ignoring case, however
        // often it repeats. For example, with a=["cake","party"] and b=["party"], the text "Party
        // cake" gives a=2 and b=1, so a wins. When nothing matches, the current theme is kept.
        val map = plans.getJSONObject("keywords")
        return map.keys().asSequence().sorted()
            .map { key -> key to map.getJSONArray(key).let { values -> (0 until values.length()).count { text.contains(values.getString(it), true) } } }
            .filter { it.second > 0 }
            .sortedWith(compareByDescending<Pair<String, Int>> { it.second }.thenBy { it.first })
            .firstOrNull()?.first ?: draft.theme
    }

    fun update(value: CreatorDraft) {
        // The state changes first, so the UI shows the edit even when saving is off or fails.
        draft = value
        if (!writable) return
        var output: FileOutputStream? = null
        try {
            // AtomicFile writes to a new file and only replaces draft.json in finishWrite.
            // failWrite discards the partial write, so the last good save survives.
            output = file.startWrite()
            val json = JSONObject()
                .put("name", value.name)
                .put("title", value.title)
                .put("language", value.language)
                .put("theme", value.theme)
                .put("labels", JSONArray(value.labels))
                .put("photo", value.photo.orEmpty())
                .put("rights", value.rights)
                .put("locked", value.locked)
                .toString()
                .toByteArray(Charsets.UTF_8)
            output.write(json)
            file.finishWrite(output)
        } catch (_: Exception) {
            file.failWrite(output)
            error = "Draft could not be saved. Please try again."
        }
    }

    suspend fun importPhoto(uri: Uri) {
        val name = withContext(Dispatchers.IO) {
            val data = context.contentResolver.openInputStream(uri)!!.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                var copied = 0
                while (true) {
                    val size = input.read(buffer)
                    if (size < 0) break
                    // Inputs over 20,000,000 bytes throw IllegalArgumentException, and the draft
                    // is left unchanged.
                    require(copied + size <= 20_000_000)
                    copied += size
                    output.write(buffer, 0, size)
                }
                output.toByteArray()
            }
            val bitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ImageDecoder.decodeBitmap(ImageDecoder.createSource(ByteBuffer.wrap(data))) { decoder, info, _ ->
                    val scale = minOf(1f, 1200f / maxOf(info.size.width, info.size.height))
                    decoder.setTargetSize((info.size.width * scale).toInt(), (info.size.height * scale).toInt())
                    decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                }
            } else {
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
                require(bounds.outWidth > 0 && bounds.outHeight > 0)
                BitmapFactory.decodeByteArray(data, 0, data.size, BitmapFactory.Options().apply {
                    // The integer division gives 3 for a 4000-pixel side. BitmapFactory rounds
                    // that down to a power of two, 2, so the result is 2000x1500, which can still
                    // be larger than 1200.
                    inSampleSize = maxOf(1, maxOf(bounds.outWidth, bounds.outHeight) / 1200)
                }) ?: throw IllegalArgumentException("Invalid photo")
            }
            val value = "${UUID.randomUUID()}.png"
            FileOutputStream(File(root, value)).use { require(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) }
            bitmap.recycle()
            value
        }
        // A new photo clears rights and locked, so both must be confirmed again before export is
        // allowed.
        update(draft.copy(photo = name, rights = false, locked = false))
    }

    suspend fun export(index: Int) {
        // The photoFile() call below throws if the draft has no photo.
        require(draft.rights && draft.locked)
        val source = draft
        val png = withContext(Dispatchers.IO) {
            val photo = BitmapFactory.decodeFile(photoFile()!!.path) ?: throw IllegalArgumentException("Invalid photo")
            val sticker = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(sticker)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            // This fits the photo into a 304x280 box. A 1200x900 photo gets scale about 0.253,
            // drawn as 304x228 and centred in the top 292 pixels, which leaves a strip below for
            // the caption.
            val scale = minOf(304f / photo.width, 280f / photo.height)
            val width = photo.width * scale
            val height = photo.height * scale
            canvas.drawBitmap(photo, null, RectF((320 - width) / 2f, (292 - height) / 2f, (320 + width) / 2f, (292 + height) / 2f), paint)
            paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            paint.textAlign = Paint.Align.CENTER
            // The index must fall within the labels list, or this throws
            // IndexOutOfBoundsException.
            val text = source.labels[index]
            paint.textSize = 25f
            // The size drops one step at a time until the text is at most 300 pixels wide, and it
            // never goes below 9.
            while (paint.measureText(text) > 300f && paint.textSize > 9f) paint.textSize -= 1f
            // The caption is drawn twice at the same spot: a black 3-pixel stroke first, then
            // white fill on top, which gives outlined text.
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 3f
            paint.color = Color.BLACK
            canvas.drawText(text, 160f, 307f, paint)
            paint.style = Paint.Style.FILL
            paint.color = Color.WHITE
            canvas.drawText(text, 160f, 307f, paint)
            val dir = File(context.cacheDir, "stickers").apply { mkdirs() }
            File(dir, "photo-${UUID.randomUUID()}.png").also {
                FileOutputStream(it).use { output -> sticker.compress(Bitmap.CompressFormat.PNG, 100, output) }
                photo.recycle()
                sticker.recycle()
            }
        }
        val share = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            // getUriForFile throws IllegalArgumentException unless the provider with this
            // authority is set up to cover the cache stickers folder.
            putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", png))
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(share, "Save or share photo sticker"))
    }
}
