/*
 * Checks the rules behind billing recovery, caption theme matching, creator service error messages
 * and logout, calling them directly with no screens. The last test runs against a local
 * CreatorService that use closes at the end.
 */
package art.lazying.westicker

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import art.lazying.westicker.stubs.CreatorService
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

// The rules the jobs rest on, apart from the screens.
@RunWith(AndroidJUnit4::class)
class RulesTest {
    @Test fun billingRecoveryRules() {
        // Equal but empty owners are refused, as are different owners or a false flag; only equal
        // non-empty owners with true may deliver.
        assertFalse(BillingRecovery.mayDeliver("", "", true))
        assertFalse(BillingRecovery.mayDeliver("owner", "other", true))
        assertFalse(BillingRecovery.mayDeliver("owner", "owner", false))
        assertTrue(BillingRecovery.mayDeliver("owner", "owner", true))
        // A pending attempt is kept unless the product matches "pro" and both flags are true, in
        // which case null clears it. While an attempt remains, a purchase is refused; with null it
        // is allowed.
        val attempt = BillingAttempt("a", "pro", "pending")
        assertEquals(attempt, BillingRecovery.afterVerification(attempt, "other", true, true))
        assertEquals(attempt, BillingRecovery.afterVerification(attempt, "pro", true, false))
        assertNull(BillingRecovery.afterVerification(attempt, "pro", true, true))
        assertFalse(BillingRecovery.mayPurchase(true, true, false, false, attempt))
        assertTrue(BillingRecovery.mayPurchase(true, true, false, false, null))
    }

    @Test fun captionThemeMatching() {
        val store = CreatorStore(ApplicationProvider.getApplicationContext())
        // Both briefs contain office and party words, yet give different themes. A brief with no
        // keyword falls back to "daily".
        assertEquals("work", store.match("Office meeting, then a party"))
        assertEquals("party", store.match("Office party"))
        assertEquals("daily", store.match("no keyword here"))
    }

    @Test fun serviceErrorsAndLogout() = runBlocking {
        CreatorService().use { service ->
            for ((path, message) in listOf("/api/bootstrap" to "Sign in again.", "/auth/google?state=s" to "Creator service unavailable")) {
                // Each path has to fail with exactly the message shown; with an empty token,
                // bootstrap asks the user to sign in again.
                assertEquals(message, runCatching { requestBytes(service.base, path, null, null, "", "", "") }.exceptionOrNull()?.message)
            }
            // A session with a token flushes and gives true; an empty object has nothing to send
            // and gives false.
            assertTrue(flushLogout(service.base, JSONObject().put("token", "gone").put("csrf", "x")))
            assertFalse(flushLogout(service.base, JSONObject()))
        }
    }
}
