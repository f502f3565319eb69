/*
 * Shared steps for the screen tests. They wait on semantics nodes with a 20-second limit, answer
 * pickers and sign-in tabs through Robolectric's shadow activity, and pull the shared URI out of a
 * chooser. tap and waitFor are the base; configure builds on tap, and signIn on configure. answer
 * must follow the tap that starts the request it answers.
 */
package art.lazying.westicker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.hasClickAction
import androidx.core.content.FileProvider
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.test.platform.app.InstrumentationRegistry
import art.lazying.westicker.stubs.CreatorService
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.robolectric.Shadows.shadowOf

// Shared steps of the screen tests, all through MainActivity as the app joins it.
typealias Screen = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/**
 * Passes only when a node with the text exists, whether or not it is displayed; substring lets
 * callers match part of a label.
 */
fun Screen.waitFor(text: String, substring: Boolean = false) =
    waitUntil(20_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

// Clicks the control once it is enabled, so a click never lands while the store is still busy.
fun Screen.tap(text: String) {
    // The same matcher is used for waiting and for clicking. If two enabled, clickable nodes carry
    // the same text, onNode fails rather than picking one.
    val control = hasText(text) and isEnabled() and hasClickAction()
    waitUntil(20_000) { onAllNodes(control).fetchSemanticsNodes().isNotEmpty() }
    onNode(control).performClick()
    waitForIdle()
}

// Answers the activity's last started request (a picker or the sign-in tab).
fun ComponentActivity.answer(code: Int, data: Intent?): Intent {
    // Taking the next started request removes it from the shadow's queue, so each request is
    // answered once.
    val started = shadowOf(this).nextStartedActivityForResult
    shadowOf(this).receiveResult(started.intent, code, data)
    return started.intent
}

/**
 * The default bytes come from the posters/cats.png asset. A second call with the same name
 * overwrites the earlier file.
 */
fun ComponentActivity.image(name: String = "face.png", bytes: ByteArray = assets.open("posters/cats.png").readBytes()): Uri =
    Uri.fromFile(File(cacheDir, name).apply { writeBytes(bytes) })

fun Screen.configure(address: String) {
    tap("Studio")
    // Takes the first settings button when several carry the same description.
    onAllNodesWithContentDescription("Service settings")[0].performClick()
    onNodeWithText("HTTPS creator service").performTextReplacement(address)
    tap("Done")
}

// The item that the action shares through a chooser. FileProvider keeps its roots in a static
// cache, while Robolectric gives each test its own cache folder, so the cache is emptied first.
fun Screen.shared(action: () -> Unit): Uri {
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    action()
    var chooser: Intent? = null
    // Drains started activities until it finds the chooser; any others started meanwhile are
    // discarded.
    waitUntil(20_000) { generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }?.also { chooser = it } != null }
    // The chooser wraps the send intent, and that intent's stream extra is the shared URI.
    return chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
}

// Settings, then the provider's sign-in page, whose redirect comes back as the activity's new intent;
// a new account lands on the terms, one that accepted them on its library.
fun Screen.signIn(service: CreatorService, provider: String = "Google") {
    // Configures the address only when the provider button is not already shown.
    if (onAllNodesWithText("Continue with $provider").fetchSemanticsNodes().isEmpty()) configure(service.base)
    tap("Continue with $provider")
    waitUntil(20_000) { shadowOf(activity).peekNextStartedActivityForResult() != null }
    val page = shadowOf(activity).nextStartedActivityForResult.intent.data.toString()
    // Reads the redirect's Location without following it, then hands it to the activity as a new
    // intent, as a browser returning to the app would.
    val redirect = (URL(page).openConnection() as HttpURLConnection).run { instanceFollowRedirects = false; getHeaderField("Location") }
    InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, Intent(Intent.ACTION_VIEW, Uri.parse(redirect)))
    // Sign-in counts as done only once the provider button is gone and either the terms or the
    // library is shown.
    waitUntil(20_000) { onAllNodesWithText("Continue with $provider").fetchSemanticsNodes().isEmpty() && listOf("Creator terms", "New character").any { onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() } }
}
