package art.lazying.westicker

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w800dp-h1200dp")
class CatalogTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun browsePacks() {
        compose.onNodeWithText("Office Days").performClick()
        compose.onNodeWithText("3 GIFs").assertExists()
        compose.onNodeWithContentDescription("Coffee first").assertExists()
    }
}
