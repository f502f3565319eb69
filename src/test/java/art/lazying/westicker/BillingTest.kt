/*
 * Robolectric UI tests of the account screen's subscription flow. They drive MainActivity against
 * a local CreatorService and a test BillingClient, whose catalog, owned purchases and next
 * purchase result are set per test. Each test starts with one monthly plan and no purchases, signs
 * in through the helpers, and then checks both the visible text and the service's record of
 * purchase attempts.
 */
package art.lazying.westicker

import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import art.lazying.westicker.stubs.CreatorService
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w800dp-h2400dp")
class BillingTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val service = CreatorService()
    private val product = "westicker.pro.monthly"

    // Play knows one monthly plan at the given price, and no purchases.
    private fun play(micros: Long = 4_990_000, price: String = "$4.99") {
        // Resetting first means a second call, as after a price change or an account switch,
        // replaces the catalog instead of adding to it.
        BillingClient.resetForTest()
        BillingClient.addProductForTest(product, "Pro monthly", "100 credits a month", "monthly", "offer-1", micros, price)
    }

    @Before fun start() = play()

    @After fun stop() = service.close()

    /**
     * Waits for both the provider's account label and the plan price, so the account and the Play
     * catalog have loaded before a test acts.
     */
    private fun account(provider: String = "Google") {
        compose.signIn(service, provider)
        compose.tap("Account")
        compose.waitFor("$provider creator")
        compose.waitFor("$4.99 / month")
    }

    /**
     * By default a purchase is for the monthly plan and carries the owner the service binds to the
     * google account, so it matches the signed-in account unless a test overrides it.
     */
    private fun purchase(state: Int, token: String, owner: String = service.binding("google"), product: String = this.product) =
        Purchase(listOf(product), token, state, owner)

    @Test fun accountShowsPlanAndSignsOutWithTheServiceGone() {
        account()
        compose.waitFor("Free - 12 credits")
        // Closing the service first shows that sign-out still clears the saved token when the
        // logout call cannot reach it.
        service.close()
        compose.tap("Sign Out")
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Sign Out").fetchSemanticsNodes().isEmpty() }
        assertEquals("", compose.activity.getSharedPreferences("cloud-studio", 0).getString("token", ""))
    }

    @Test fun restoreListsPlansAndDeliversARegisteredPurchase() {
        account()
        compose.tap("Restore Purchases")
        // An enabled Purchase button shows that restore has listed the plans.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Purchase") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // The service learns the token before Play reports it owned. The balance then rises from
        // 12 to 112, adding the plan's 100 credits.
        service.registerPurchase("token-1", product)
        BillingClient.addOwnedPurchaseForTest(purchase(Purchase.PurchaseState.PURCHASED, "token-1"))
        compose.tap("Restore Purchases")
        compose.waitFor("Pro - 112 credits")
    }

    // The dearer plan comes first from the service and Play; the list puts the cheaper first.
    @Test fun dearerPlanPurchaseCancelledThenCompleted() {
        val max = "westicker.max.monthly"
        // Maps each product id to a plan name and its monthly credits: max gives 300 and pro gives
        // 100.
        service.nameProducts(max to ("max" to 300), product to ("pro" to 100))
        BillingClient.addProductForTest(max, "Max monthly", "300 credits a month", "monthly", "offer-2", 9_990_000, "$9.99")
        account()
        val prices = compose.onAllNodesWithText(" / month", substring = true)
        prices[0].assertTextEquals("$4.99 / month")
        prices[1].assertTextEquals("$9.99 / month")
        fun buyDearer() {
            // Both plans must have enabled buttons before index 1, the dearer plan, is tapped.
            compose.waitUntil(20_000) { compose.onAllNodes(hasText("Purchase") and isEnabled()).fetchSemanticsNodes().size == 2 }
            compose.onAllNodesWithText("Purchase")[1].performClick()
        }
        buyDearer()
        // No next purchase is set yet, so the first attempt ends cancelled and the service records
        // exactly one cancelled attempt.
        compose.waitFor("Purchase cancelled.")
        compose.waitUntil { service.attempts.values.toList() == listOf("cancelled") }
        service.registerPurchase("token-3", max)
        BillingClient.setNextPurchaseForTest(purchase(Purchase.PurchaseState.PURCHASED, "token-3", product = max))
        buyDearer()
        // The 12 free credits plus Max's 300 give 312.
        compose.waitFor("Max - 312 credits")
    }

    @Test fun aChangedPlayPriceStopsThePurchase() {
        account()
        // Play's price now differs from the one on screen, so the purchase stops before any
        // attempt reaches the service and attempts stays empty.
        play(5_990_000, "$5.99")
        compose.tap("Purchase")
        compose.waitFor("Store price changed. Refresh plans.")
        assertEquals(emptyMap<String, String>(), service.attempts)
    }

    @Test fun pendingPaymentIsReportedNotDelivered() {
        account()
        // A pending purchase is recorded as pending, leaves the balance at the free 12 and
        // disables further buying.
        BillingClient.setNextPurchaseForTest(purchase(Purchase.PurchaseState.PENDING, "token-2"))
        compose.tap("Purchase")
        compose.waitFor("Payment is pending. Restore after approval; do not pay again.")
        compose.waitUntil { service.attempts.values.toList() == listOf("pending") }
        compose.onNode(hasText("Purchase")).assertIsNotEnabled()
        compose.waitFor("Free - 12 credits")
    }

    @Test fun preparedAttemptResumesAndAnotherAccountsPurchaseIsRefused() {
        account()
        val owner = service.binding("google")
        val attempt = JSONObject().put("id", "attempt-1").put("product", product).put("phase", "prepared")
        // Seeds a billing record under the same key form the store uses, with no receipts and an
        // attempt in the prepared phase. commit writes it at once, before the taps read it.
        compose.activity.getSharedPreferences("cloud-studio", 0).edit()
            .putString("billing ${service.base} $owner", JSONObject().put("receipts", JSONObject()).put("attempt", attempt).toString()).commit()
        compose.tap("Restore Purchases")
        // Resuming reaches Play with no purchase set, so the attempt ends cancelled.
        compose.tap("Resume Pending Purchase")
        compose.waitFor("Purchase cancelled.")
        // This purchase carries the owner bound to a different provider's account, so restore
        // refuses it.
        BillingClient.addOwnedPurchaseForTest(purchase(Purchase.PurchaseState.PURCHASED, "token-4", service.binding("apple")))
        compose.tap("Restore Purchases")
        compose.waitFor("This Play purchase belongs to another WeSticker account. Sign in to its original account.")
    }

    @Test fun manageTermsAndPrivacyOpenTheirLinks() {
        // Before a service address is set, Terms and Privacy open nothing.
        shadowOf(compose.activity.application).checkActivities(true)
        compose.tap("Account")
        compose.tap("Terms")
        compose.tap("Privacy")
        shadowOf(compose.activity.application).checkActivities(false)
        account()
        for ((label, url) in listOf(
            "Manage in Google Play" to "https://play.google.com/store/account/subscriptions?package=art.lazying.westicker",
            "Terms" to service.base + "/terms.html",
            "Privacy" to service.base + "/privacy.html",
        )) {
            compose.tap(label)
            // nextStartedActivity removes the oldest recorded intent, so each check pairs with its
            // own tap.
            val started = shadowOf(compose.activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to url, started.action to started.dataString)
        }
    }

    @Test fun anotherAccountReplacesTheOldState() {
        account()
        service.registerPurchase("token-5", product)
        BillingClient.addOwnedPurchaseForTest(purchase(Purchase.PurchaseState.PURCHASED, "token-5"))
        compose.tap("Restore Purchases")
        compose.waitFor("Pro - 112 credits")
        compose.tap("Sign Out")
        // The Play catalog is reset so the owned purchase does not carry over, and the second
        // account must show the free balance again.
        play()
        account("Apple")
        compose.waitFor("Free - 12 credits")
    }
}
