/*
 * Creates the local draft store, the cloud store and a billing store built on the cloud store,
 * remembered across recompositions. It shows one of four screens, chosen by a saved string.
 * Billing reattaches on every resume and whenever sign-in changes. Sign-in results posted on
 * MainActivity are consumed here: a result completes login on the studio screen, a cancellation
 * sets an error, and both are cleared afterwards.
 */
package art.lazying.westicker

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.EmojiEmotions
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil.ImageLoader

/**
 * Holds the three stores for the activity's lifetime and switches between the catalogue, the cloud
 * studio, the local photo draft and the account screen.
 */
@Composable
fun StudioRoot(packs: List<Pack>, imageLoader: ImageLoader, onShareSticker: suspend (Pack, Sticker, String) -> Unit) {
    val context = LocalContext.current
    // Null when the host is not MainActivity, which turns off the sign-in handling below.
    val activity = context as? MainActivity
    val creator = remember { CreatorStore(context) }
    val cloud = remember { CloudStudioStore(context) }
    val billing = remember { NativeBillingStore(cloud) }
    // The screen name survives activity recreation. Any value other than the three named cases
    // falls to the account screen.
    var screen by rememberSaveable { mutableStateOf("catalog") }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) billing.attach() }
        lifecycleOwner.lifecycle.addObserver(observer)
        StudioRootDisposable(lifecycleOwner, observer, billing)
    }
    // Runs on first composition and again each time signedIn changes, so billing follows both
    // sign-in and sign-out.
    LaunchedEffect(cloud.signedIn) { billing.attach() }
    LaunchedEffect(activity?.authResult) {
        val uri = activity?.authResult ?: return@LaunchedEffect
        screen = "studio"
        // The studio screen is shown first so progress is visible. run catches any failure into
        // cloud.error, so the result is cleared even when login fails.
        cloud.run { finishStudioLogin(cloud, uri) }
        activity.clearAuthenticationResult()
    }
    LaunchedEffect(activity?.authCancelled) {
        if (activity?.authCancelled != true) return@LaunchedEffect
        cloud.error = "Sign-in was cancelled."
        activity.clearAuthenticationResult()
    }
    Scaffold(bottomBar = {
        if (screen != "draft") NavigationBar {
            listOf(Triple("catalog", "Stickers", Icons.Outlined.EmojiEmotions), Triple("studio", "Studio", Icons.Outlined.AutoAwesome), Triple("account", "Account", Icons.Outlined.AccountCircle)).forEach { (id, label, icon) ->
                NavigationBarItem(screen == id, { screen = id }, { Icon(icon, null) }, label = { Text(label) })
            }
        }
    }) { padding ->
        Box(Modifier.padding(padding).consumeWindowInsets(padding)) {
            when (screen) {
                "catalog" -> Catalog(packs, imageLoader, onShareSticker)
                "studio" -> CloudStudio(cloud, onBrowse = { screen = "catalog" }, onLocalDraft = { screen = "draft" })
                "draft" -> CreatorStudio(creator, onClose = { screen = "studio" })
                else -> BillingAccountScreen(cloud, billing)
            }
        }
    }
}
