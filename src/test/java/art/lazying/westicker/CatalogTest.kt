/*
 * Robolectric UI tests of the sticker catalogue on MainActivity. They cover browsing and searching
 * packs, a language choice and favourites that survive activity recreation, pausing animations,
 * sharing a GIF through the app's file provider, and the help guide. Tests that call recreate
 * check state that is stored across starts, not Compose state alone.
 */
package art.lazying.westicker

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onSiblings
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasClickAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import art.lazying.westicker.stubs.MediaHost
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w800dp-h1200dp")
class CatalogTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    // On a phone the packs scroll in a row, several to a screen.
    @Test @Config(qualifiers = "w360dp-h800dp") fun browsePacks() {
        compose.onNodeWithText("Office Days").performClick()
        compose.onNodeWithText("3 GIFs").assertExists()
        compose.onNodeWithContentDescription("Coffee first").assertExists()
    }

    @Test fun searchWithNoMatch() {
        compose.onNodeWithText("Search stickers, collections, or languages").performTextInput("dinosaurs")
        compose.waitFor("No collections found")
    }

    @Test fun languageKeptAcrossStarts() {
        compose.tap("\u65e5\u672c\u8a9e")
        // recreate rebuilds the activity, so the selected chip must come from stored state. The
        // content-description check shows the stickers switched to that language too.
        compose.activityRule.scenario.recreate()
        compose.onNodeWithText("\u65e5\u672c\u8a9e").assertIsSelected()
        compose.onNodeWithContentDescription("\u3042\u308a\u304c\u3068\u3046").assertExists()
    }

    @Test fun favouritesKeptAndSavedOnlyFilter() {
        compose.tap("Party Time")
        compose.onNodeWithContentDescription("Save collection").performClick()
        compose.activityRule.scenario.recreate()
        compose.onNodeWithContentDescription("Saved collections").performClick()
        // The saved-only filter hides unsaved packs, so another pack's title disappears while the
        // saved one stays.
        compose.waitUntil { compose.onAllNodesWithText("Cat Moods").fetchSemanticsNodes().isEmpty() }
        compose.waitFor("Party Time")
    }

    @Test fun pauseAndPlay() {
        // The description flips with the animation state, so finding Pause again after Play shows
        // the toggle worked both ways.
        compose.onNodeWithContentDescription("Pause animations").performClick()
        compose.onNodeWithContentDescription("Play animations").performClick()
        compose.onNodeWithContentDescription("Pause animations").assertExists()
    }

    @Test fun saveToWhatsAppSharesTheGif() {
        // MediaHost is built from the asset catalog file and runs only for this block; use closes
        // it afterwards.
        MediaHost(File("src/main/assets/catalog.json")).use {
            compose.onNodeWithContentDescription("Thanks").performClick()
            // shared runs the tap and returns the URI of the shared stream.
            val uri = compose.shared { compose.tap("Save to WhatsApp") }
            assertEquals("art.lazying.westicker.fileprovider", uri.authority)
            val bytes = compose.activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
            // The first six bytes must be the GIF header.
            assertEquals("GIF89a", String(bytes, 0, 6))
            assertEquals(true, File(compose.activity.cacheDir, "stickers/cats-en-thanks.gif").exists())
        }
        // With the host closed, this second tap cannot fetch the GIF and should show the error
        // snackbar.
        compose.tap("Save to WhatsApp")
        // The snackbar stays only a few seconds of the test clock, so the clock moves a frame at a time.
        compose.mainClock.autoAdvance = false
        compose.waitUntil(20_000) { compose.mainClock.advanceTimeByFrame(); compose.onAllNodesWithText("Couldn't save this GIF. Check your connection and try again.").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun guideOpensAndCloses() {
        // The guide button is found as the first clickable sibling of the saved-collections button
        // rather than by its own label.
        compose.onNodeWithContentDescription("Saved collections").onSiblings().filter(hasClickAction()).onFirst().performClick()
        compose.waitFor("How downloads work")
        compose.tap("Got it")
        compose.waitUntil { compose.onAllNodesWithText("How downloads work").fetchSemanticsNodes().isEmpty() }
    }
}
