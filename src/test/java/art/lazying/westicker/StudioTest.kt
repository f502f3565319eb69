/*
 * Drives the cloud studio screens against a local CreatorService. The areas covered are address
 * settings, provider sign-in and its redirect, terms, characters with references, chat proposals
 * applied to the word table, table saves with revision checks, credit-spending generation, ZIP
 * export and version history. Screen steps use the Support helpers. call, pack and words read the
 * service over HTTP with the token and csrf kept in the "cloud-studio" preferences, so assertions
 * check what the service stored, not only what the screen shows. newCharacter and generated build
 * the shared starting states.
 */
package art.lazying.westicker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.runner.lifecycle.ActivityLifecycleCallback
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import art.lazying.westicker.stubs.CreatorService
import androidx.test.core.app.ActivityScenario
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipInputStream
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w800dp-h2400dp")
class StudioTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    /**
     * JUnit makes a new test instance per test, so each test gets its own service, closed in stop.
     */
    private val service = CreatorService()

    @After fun stop() = service.close()

    /**
     * Mode 0 is private. Tests read "base", "token" and "csrf" from here.
     */
    private fun prefs() = compose.activity.getSharedPreferences("cloud-studio", 0)

    // Terms accepted, then a new character with one reference removed and one kept; its pack opens.
    private fun newCharacter() {
        compose.signIn(service)
        compose.tap("Continue")
        compose.tap("New character")
        compose.onNodeWithText("Character name").performTextInput("Mochi")
        compose.onNodeWithText("Collection name").performTextInput("Mochi Days")
        // Index 0 and 1 give ref0.png and ref1.png. Waiting for "Reference 1", then "Reference 2",
        // makes sure the second picker opens only after the first image has landed.
        repeat(2) { index ->
            compose.tap("Choose character references")
            compose.activity.answer(Activity.RESULT_OK, Intent().setData(compose.activity.image("ref$index.png")))
            compose.waitFor("Reference ${index + 1}", substring = true)
        }
        // Removes the first of the two, so exactly one reference remains, as
        // newCharactersKeepTheirOwnReferences asserts.
        compose.onAllNodesWithContentDescription("Remove reference")[0].performClick()
        compose.tap("Approve references & start")
        compose.waitFor("Message Aya…")
    }

    private fun chat(message: String) {
        compose.onNodeWithText("Message Aya…").performTextInput(message)
        compose.tap("Send")
        // Waits for the reply that carries the table proposal, which the callers then apply.
        compose.waitFor("Aya: Here is a table", substring = true)
    }

    @Test fun settingsRefuseHttpKeepHttpsAndEndTheSessionOnANewAddress() {
        compose.tap("Studio")
        // Before any address is set, the hint about configuring the service appears exactly once.
        assertEquals(1, compose.onAllNodesWithText("creator service to start.", substring = true).fetchSemanticsNodes().size)
        compose.configure("http://localhost:8443")
        compose.waitFor("Enter an https:// address for the creator service.")
        // The refused http address is never saved.
        assertEquals(null, prefs().getString("base", null))
        compose.onNodeWithText("HTTPS creator service").performTextReplacement(service.base)
        compose.tap("Done")
        compose.waitFor("Continue with GitHub")
        assertEquals(service.base, prefs().getString("base", null))
        compose.signIn(service)
        val token = prefs().getString("token", "")!!
        // Setting the same address again keeps the session: the token is unchanged and the terms
        // screen stays.
        compose.configure(service.base)
        compose.waitFor("Creator terms")
        assertEquals(token, prefs().getString("token", ""))
        CreatorService().use { other ->
            compose.configure(other.base)
            compose.waitFor("Continue with GitHub")
            // Moving to a new address signs out, and the old token is never sent to the new
            // service.
            assertEquals(false, token in other.tokens)
        }
    }

    @Test fun signInThroughTheProviderPageAndCancel() {
        compose.configure(service.base)
        compose.tap("Continue with Apple")
        // The cancel can only be answered once the sign-in tab has been started; the null data
        // then gives the cancel message.
        compose.waitUntil(20_000) { shadowOf(compose.activity).peekNextStartedActivityForResult() != null }
        compose.activity.answer(Activity.RESULT_CANCELED, null)
        compose.waitFor("Sign-in was cancelled.")
        compose.signIn(service, "GitHub")
        assertEquals(true, prefs().getString("token", "")!!.isNotEmpty())
    }

    @Test fun coldStartWithTheCallbackSignsIn() {
        compose.configure(service.base)
        // Asks the service for the sign-in page and reads its redirect without following it. That
        // callback then starts a fresh MainActivity as a VIEW intent, as a cold start from the
        // browser would.
        val page = runBlocking { JSONObject(String(requestBytes(service.base, "/api/auth/start", null, "{\"provider\":\"apple\"}".toByteArray(), "", "", "application/json"))) }.getString("url")
        val callback = (URL(page).openConnection() as HttpURLConnection).run { instanceFollowRedirects = false; getHeaderField("Location") }
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, Uri.parse(callback)).setClass(compose.activity, MainActivity::class.java)).use {
            compose.waitUntil(20_000) { prefs().getString("token", "")!!.isNotEmpty() }
            // A rotation does not hand the spent callback to a second sign-in.
            var replayed: Uri? = null
            // Registered only around recreate, so it sees just the rebuilt activity and reads
            // authResult at its CREATED stage.
            val watch = ActivityLifecycleCallback { activity, stage -> if (stage == Stage.CREATED) replayed = (activity as? MainActivity)?.authResult }
            ActivityLifecycleMonitorRegistry.getInstance().addLifecycleCallback(watch)
            it.recreate()
            ActivityLifecycleMonitorRegistry.getInstance().removeLifecycleCallback(watch)
            assertEquals(null, replayed)
        }
    }

    @Test fun termsOpenTheirPagesAndContinue() {
        compose.signIn(service)
        compose.tap("Creator terms")
        // Each link starts a VIEW intent to the page served from the configured base address.
        assertEquals(service.base + "/terms.html", shadowOf(compose.activity).nextStartedActivity.dataString)
        compose.tap("Privacy policy")
        assertEquals(service.base + "/privacy.html", shadowOf(compose.activity).nextStartedActivity.dataString)
        compose.tap("Continue")
        compose.waitFor("New character")
        // A new account starts with 12 credits; the quote in generated counts against this
        // balance.
        compose.waitFor("Google creator - 12 credits")
    }

    // A form left open at sign-out is gone after signing in again; with no pack open, refreshing leaves the form for the library.
    @Test fun libraryRefreshesAndOpensAPack() {
        newCharacter()
        // Refresh while the first pack is open; the form opened next is the one left open at
        // sign-out.
        compose.onNodeWithContentDescription("Refresh library").performClick()
        compose.tap("New character")
        compose.tap("Account")
        compose.tap("Sign Out")
        compose.signIn(service)
        compose.tap("New character")
        compose.onNodeWithContentDescription("Refresh library").performClick()
        // Opening the pack from the library shows its chat again.
        compose.tap("Mochi Days")
        compose.waitFor("Message Aya…")
    }

    // A second character, made while the first pack is open, starts with an empty form and keeps its own reference.
    @Test fun newCharactersKeepTheirOwnReferences() {
        newCharacter()
        // pack() reads index 0, the first pack in the bootstrap list, which still holds the single
        // reference kept by newCharacter.
        assertEquals("Mochi", pack().getString("name"))
        assertEquals(1, pack().getJSONArray("references").length())
        compose.onNodeWithContentDescription("Refresh library").performClick()
        compose.tap("New character")
        compose.onNodeWithText("Character name").performTextInput("Kuro")
        compose.tap("Choose character references")
        compose.activity.answer(Activity.RESULT_OK, Intent().setData(compose.activity.image("kuro.png")))
        compose.waitFor("Reference 1", substring = true)
        compose.tap("Approve references & start")
        compose.waitFor("Message Aya…")
        // With no collection name typed, the second pack's title equals its name. It has only its
        // own reference, and the first pack's count stays at 1.
        assertEquals(listOf("Kuro", "Kuro", 1), pack(1).let { listOf(it.getString("name"), it.getString("title"), it.getJSONArray("references").length()) })
        assertEquals(1, pack().getJSONArray("references").length())
    }

    @Test fun chatProposalIsApplied() {
        newCharacter()
        chat("Hello sunny world")
        compose.tap("Apply table")
        compose.waitFor("sunny")
        // Words come back lower-cased and in the order of the message.
        assertEquals(listOf("hello", "sunny", "world"), words())
        compose.onNodeWithContentDescription("New chat").performClick()
        // New chat clears every message from the conversation.
        compose.waitUntil { compose.onAllNodesWithText("Aya:", substring = true).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun tableEditsSaveAndAStaleRevisionIsRefused() {
        newCharacter()
        chat("cat dog bird")
        compose.tap("Apply table")
        compose.waitFor("bird")
        // Three edits: bird becomes fish, owl is typed into the last text field (the row just
        // added), and the first row, cat, is removed. Together they give dog, fish, owl.
        compose.onNodeWithText("bird").performTextReplacement("fish")
        compose.tap("Add word")
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("owl")
        compose.onAllNodesWithContentDescription("Remove sticker")[0].performClick()
        compose.tap("Save table")
        // Polls the service until the saved revision reaches 3, since the save finishes
        // asynchronously.
        compose.waitUntil(20_000) { pack().getInt("revision") == 3 }
        assertEquals(listOf("dog", "fish", "owl"), words())
        // Another device saves first, so this screen's revision is stale.
        call("/api/packs/" + pack().getString("id") + "/table", "PUT", JSONObject().put("items", JSONArray()).put("revision", 3))
        compose.tap("Save table")
        // The outside PUT moved the revision to 4 while this screen still holds 3, so the save is
        // refused with the message naming 4.
        compose.waitFor("This table changed (revision 4). Reload the pack before saving.")
    }

    /**
     * Leaves the confirmation dialog open over three saved words. The quote charges one credit per
     * saved word: 3 of 12.
     */
    private fun generated() {
        newCharacter()
        chat("sun moon star")
        compose.tap("Apply table")
        compose.waitFor("star")
        compose.tap("Add word") // unsaved, so the quote does not count it
        compose.tap("Generate stickers")
        compose.waitFor("Generating 3 stickers uses 3 of your 12 credits.")
    }

    @Test fun generationSpendsCredits() {
        generated()
        compose.tap("Cancel")
        // Cancel charges nothing.
        compose.waitFor("12 credits")
        compose.tap("Generate stickers")
        compose.tap("Confirm generation")
        // Confirming spends 3 credits: 12 - 3 = 9. The pack is then marked generated.
        compose.waitFor("9 credits")
        assertEquals(true, pack().getBoolean("generated"))
    }

    @Test fun exportSharesTheZip() {
        generated()
        compose.tap("Confirm generation")
        compose.waitFor("9 credits")
        val uri = compose.shared { compose.tap("Export reviewed ZIP") }
        // The ZIP is shared through the app's FileProvider authority.
        assertEquals("art.lazying.westicker.fileprovider", uri.authority)
        val names = ZipInputStream(compose.activity.contentResolver.openInputStream(uri)).use { zip -> generateSequence { zip.nextEntry?.name }.toList() }
        // Entries are numbered in table order with two digits and named by word: sun, moon, star
        // become 01 to 03.
        assertEquals(listOf("01-sun.png", "02-moon.png", "03-star.png"), names)
    }

    @Test fun versionHistoryShowsPreservedVersions() {
        generated()
        compose.tap("Confirm generation")
        compose.waitFor("9 credits")
        compose.tap("Version history")
        compose.waitFor("Preserved versions")
        // Each generated sticker is listed as a preserved version under its file name.
        compose.waitFor("moon - 02-moon.png")
        compose.tap("Close")
        compose.waitUntil { compose.onAllNodesWithText("Preserved versions").fetchSemanticsNodes().isEmpty() }
    }

    /**
     * An empty response body becomes "{}", because JSONObject cannot parse an empty string.
     */
    private fun call(path: String, method: String? = null, body: JSONObject? = null) = JSONObject(String(
        runBlocking { requestBytes(service.base, path, method, body?.toString()?.toByteArray(), prefs().getString("token", "")!!, prefs().getString("csrf", "")!!, "application/json") },
    ).ifEmpty { "{}" })

    /**
     * Every call fetches bootstrap first to find the id of the index-th pack, then fetches that
     * pack, so it always reflects the service's current state.
     */
    private fun pack(index: Int = 0) = call("/api/packs/" + call("/api/bootstrap").getJSONArray("packs").getJSONObject(index).getString("id"))
    private fun words() = pack().getJSONArray("items").objects().map { it.getString("word") }
}
