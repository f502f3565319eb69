/*
 * Drives the local photo draft screen through MainActivity under Robolectric, using native
 * graphics and a tall 800x2400dp screen so every control can be reached. Every test first calls
 * open to reach the draft, and pick answers the photo picker with a file written to the cache. The
 * tests check four things. The draft survives recreation. A corrupt draft file is reported and
 * left as it was. Agent captions replace the defaults only after a second confirmation. Export
 * needs a photo, the rights box and the lock. The draft's stored state is read back from
 * studio/draft.json under filesDir.
 */
package art.lazying.westicker

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescriptionExactly
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h2400dp")
class DraftTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private fun file() = File(compose.activity.filesDir, "studio/draft.json")

    /**
     * Waits for the draft heading so that later lookups never run against the screen it navigated
     * from.
     */
    private fun open() {
        compose.tap("Studio")
        compose.tap("Open saved local photo draft")
        compose.waitFor("Local photo draft")
    }

    /**
     * With no bytes, the default asset image is handed back; with bytes, they are written as
     * notes.txt, so the picker returns a file that is not an image. The answer must follow the
     * tap, because it resolves the request that the tap started.
     */
    private fun pick(bytes: ByteArray? = null) {
        compose.tap("Choose photo")
        val uri = if (bytes == null) compose.activity.image() else compose.activity.image("notes.txt", bytes)
        compose.activity.answer(Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test fun editsAreKeptAndACorruptDraftIsLeftAlone() {
        open()
        compose.onNodeWithText("My character").performTextReplacement("Mochi")
        compose.onNodeWithText("My first pack").performTextReplacement("Mochi Days")
        // Switches the language with the button whose label is written as escapes; the escaped
        // caption found after recreate shows that the choice was kept.
        compose.tap("\u4e2d\u6587")
        // Recreate rebuilds the activity, so the pack name found afterwards must come from saved
        // state, not from the old composition.
        compose.activityRule.scenario.recreate()
        compose.waitFor("Mochi Days")
        compose.onNodeWithText("\u65e9\u4e0a\u597d").assertExists()
        assertEquals("Mochi", JSONObject(file().readText()).getString("name"))
        // Overwrites the draft with JSON that cannot be parsed, to reach the error path on the
        // next start.
        file().writeText("{broken")
        compose.activityRule.scenario.recreate()
        compose.waitFor("The saved draft could not be opened. Its files were preserved.")
        compose.onNodeWithText("My character").performTextReplacement("Kept in memory")
        // The edit above stays in memory only: the file still holds the broken text, so a draft
        // that could not be read is never overwritten.
        assertEquals("{broken", file().readText())
    }

    @Test fun photoImportAndABadFile() {
        open()
        pick()
        // Waits up to 20 seconds for the decoded preview, which may take longer than an ordinary
        // recomposition.
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescriptionExactly("Sticker photo")).fetchSemanticsNodes().isNotEmpty() }
        pick("not a photo".toByteArray())
        compose.waitFor("Choose a supported photo smaller than 20 MB.")
    }

    /**
     * Cancel leaves the default "Good morning" caption in place; only "Apply captions" replaces
     * it. An office brief then stores the theme "work", matching the captionThemeMatching rule in
     * RulesTest.
     */
    @Test fun agentCaptionsReplaceOnlyWhenConfirmed() {
        open()
        compose.onNodeWithContentDescription("Ask Agent").performClick()
        compose.onNodeWithText("Pack brief").performTextInput("A meeting at the office")
        compose.tap("Prepare captions")
        compose.tap("Apply to draft")
        compose.tap("Cancel")
        compose.onNodeWithText("Good morning").assertExists()
        compose.tap("Apply to draft")
        compose.tap("Apply captions")
        compose.waitUntil { compose.onAllNodesWithText("Good morning").fetchSemanticsNodes().isEmpty() }
        assertEquals("work", JSONObject(file().readText()).getString("theme"))
        compose.onNodeWithText("Coffee break").assertExists()
    }

    @Test fun exportNeedsRightsAndLockThenSharesA320Png() {
        open()
        // Export starts disabled until both the rights box and the lock are tapped. With no photo
        // yet, the export still fails with a message.
        compose.onNode(hasText("Export photo sticker")).assertIsNotEnabled()
        compose.tap("I have the rights to this photo")
        compose.tap("Lock the photo for export")
        compose.tap("Export photo sticker")
        compose.waitFor("Could not export photo sticker.")
        pick()
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescriptionExactly("Sticker photo")).fetchSemanticsNodes().isNotEmpty() }
        // After a new photo, export is disabled again, so both confirmations have to be given once
        // more.
        compose.onNode(hasText("Export photo sticker")).assertIsNotEnabled()
        compose.tap("I have the rights to this photo")
        compose.tap("Lock the photo for export")
        compose.onNode(hasText("Export photo sticker")).assertIsEnabled()
        // shared captures the chooser's stream URI; decoding it through the content resolver must
        // give a 320x320 bitmap.
        val png = compose.activity.contentResolver.openInputStream(compose.shared { compose.tap("Export photo sticker") })!!.use { BitmapFactory.decodeStream(it) }
        assertEquals(320 to 320, png.width to png.height)
    }
}
