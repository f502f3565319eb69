/*
 * Drives Google Play subscription sales for the signed-in account and keeps the UI-facing Compose
 * state in step with the store and the server. Every store or server step runs through run(),
 * which serializes work with a mutex and drops results once the account session or generation
 * changes. restoreLocked is the main path: it loads the server catalog and account, queries Play
 * plans and purchases, delivers and verifies each receipt, and then decides whether buying is
 * blocked. purchase() adds a prepared attempt, persisted at each phase, before it opens the Play
 * sheet. The client listener routes sheet results back into the same locked path.
 */
package art.lazying.westicker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryPurchasesParams
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

internal class NativeBillingStore(private val cloud: CloudStudioStore) {
    /**
     * Identifies the Play sheet currently on screen: the session and generation it was opened
     * under and the attempt id it belongs to.
     */
    data class Sheet(val session: BillingSession, val generation: Long, val attempt: String)

    /**
     * Only plans whose monthly offer passed queryPlans' filter; configuredCount is how many
     * products the server configured, so a smaller plans list means some are missing in Play.
     */
    var plans by mutableStateOf<List<BillingPlan>>(emptyList())
        private set
    var configuredCount by mutableStateOf(0)
        private set
    var salesEnabled by mutableStateOf(false)
        private set
    var ready by mutableStateOf(false)
        private set
    var busy by mutableStateOf(false)
        private set
    /**
     * Starts true so nothing can be bought before the first restore has decided otherwise.
     */
    var blocked by mutableStateOf(true)
    var message by mutableStateOf<String?>(null)
    var account by mutableStateOf("")
        private set
    var plan by mutableStateOf("free")
        private set
    var credits by mutableStateOf(0)
        private set
    var attempt by mutableStateOf<BillingAttempt?>(null)

    private var owner = ""
    private var products = emptySet<String>()
    private var basePlan = "monthly"
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val mutex = Mutex()
    private val connectionMutex = Mutex()
    /**
     * Bumped on every attach and close; work launched under an older value fails checkSession and
     * its errors are ignored.
     */
    private var generation = 0L
    private var session: BillingSession? = null
    /**
     * Purchase token to product id, kept in insertion order and persisted, so tokens that are no
     * longer active in Play are still re-verified on restore.
     */
    private var receipts = linkedMapOf<String, String>()
    /**
     * True when the server's expiry time lies in the future; a purchase is refused while it holds.
     */
    private var paidThrough = false
    /**
     * Whether Play reported any subscription purchase on the last restore.
     */
    private var storeOwned = true
    /**
     * Set just before launchBillingFlow and cleared by the listener or a direct cancel, so the
     * listener can tell a result from an open sheet apart from one with no sheet.
     */
    internal var sheet: Sheet? = null

    /**
     * Purchase callbacks arrive here. A user cancel with an open sheet is handed to
     * cancelPresented. OK with purchases delivers them under the session and generation current at
     * callback time. Any other result while a sheet from the same account session was open blocks
     * buying and forces a restore. Everything else just restores.
     */
    val client: BillingClient = BillingClient.newBuilder(cloud.context.applicationContext)
        .setListener { result, purchases ->
            val pending = sheet
            if (result.responseCode == BillingClient.BillingResponseCode.USER_CANCELED && pending != null) {
                sheet = null
                run(pending.session, pending.generation) { cancelPresented(pending) }
                return@setListener
            }
            when {
                result.responseCode == BillingClient.BillingResponseCode.OK &&
                    !purchases.isNullOrEmpty() -> {
                    sheet = null
                    val active = session
                    val activeGeneration = generation
                    if (active != null) run(active, activeGeneration) {
                        deliverPurchases(active, activeGeneration, purchases.orEmpty())
                    }
                }
                // Reached on errors, or on OK with no purchases, while a sheet was open: the
                // outcome is unknown, so buying stays blocked until restore settles it.
                pending != null && pending.session.sameAccountSession(cloud.billingSession()) -> {
                    blocked = true
                    message = "Purchase status is uncertain. Restore before paying again."
                    restore()
                }
                else -> restore()
            }
        }.enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .enableAutoServiceReconnection()
        .build()

    /**
     * Does nothing when the cloud session is the same account session, or when both sessions are
     * null. Otherwise it clears all account-bound state, including receipts, and restores under
     * the new generation.
     */
    fun attach() {
        val next = cloud.billingSession()
        val current = session
        if (current?.sameAccountSession(next) == true) return
        if (current == null && next == null) return
        generation += 1
        session = next
        plans = emptyList()
        products = emptySet()
        configuredCount = 0
        ready = false
        salesEnabled = false
        blocked = true
        busy = false
        message = null
        account = ""
        plan = "free"
        credits = 0
        owner = ""
        attempt = null
        receipts.clear()
        restore()
    }

    /**
     * Raising the generation first means any callback still in flight fails checkSession instead
     * of writing into a closed store.
     */
    fun close() {
        generation += 1
        scope.cancel()
        client.endConnection()
    }

    /**
     * Work is valid only if no attach or close happened since it started and the target still
     * matches both the cached session and the cloud's current session.
     */
    private fun checkSession(target: BillingSession, targetGeneration: Long) {
        if (targetGeneration != generation || !target.sameAccountSession(session) ||
            !target.sameAccountSession(cloud.billingSession())
        ) throw IllegalStateException("Your account changed. Restore from the original purchase account.")
    }

    /**
     * Runs action on the main scope, one at a time under mutex. Cancellation is rethrown. Other
     * errors set blocked and a message, using the BillingProblem text when there is one, unless
     * the generation or account changed meanwhile; then they are ignored. busy is cleared only if
     * the generation is still the same, so a stale job cannot clear busy for newer work.
     */
    private fun run(
        target: BillingSession,
        targetGeneration: Long,
        action: suspend () -> Unit,
    ) {
        scope.launch {
            mutex.withLock {
                try {
                    checkSession(target, targetGeneration)
                    busy = true
                    message = null
                    action()
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (error: Exception) {
                    if (targetGeneration != generation ||
                        !target.sameAccountSession(cloud.billingSession())
                    ) {
                        return@withLock
                    }
                    blocked = true
                    message = (error as? BillingProblem)?.message
                        ?: "Purchase recovery is incomplete. Check the original account and use Restore; do not pay again."
                } finally {
                    if (targetGeneration == generation) busy = false
                }
            }
        }
    }

    /**
     * Checks the session before the network call and again after it, so a reply that arrives after
     * an account switch is thrown away rather than applied.
     */
    private suspend fun api(
        path: String,
        fields: JSONObject?,
        target: BillingSession,
        targetGeneration: Long,
    ): JSONObject {
        checkSession(target, targetGeneration)
        return withContext(Dispatchers.IO) { apiResult(target, path, fields) }
            .also { checkSession(target, targetGeneration) }
    }

    /**
     * connectionMutex keeps concurrent callers from starting two connections; a setup that has not
     * answered within 20 seconds throws a timeout.
     */
    private suspend fun connect() {
        connectionMutex.withLock {
            if (!client.isReady) {
                withTimeout(20_000) {
                    suspendCancellableCoroutine<Unit> { connection ->
                        client.startConnection(BillingSetupListener(connection))
                    }
                }
            }
        }
    }

    private suspend fun queryPurchases(): List<Purchase> {
        connect()
        return withTimeout(20_000) {
            suspendCancellableCoroutine { continuation ->
                client.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS).build(),
                    PurchasesListener(continuation),
                )
            }
        }
    }

    /**
     * A product is kept only if exactly one of its offers is the configured base plan, with no
     * offer id and one pricing phase that recurs forever every P1M. A product with zero such
     * offers, or two, is dropped. The kept plans are ordered by PlanPriceComparator.
     */
    private suspend fun queryPlans(identifiers: Set<String>): List<BillingPlan> {
        if (identifiers.isEmpty()) return emptyList()
        connect()
        return withTimeout(20_000) { queryDetails(identifiers) }
            .mapNotNull { details ->
                details.subscriptionOfferDetails
                    ?.singleOrNull { offer ->
                        offer.basePlanId == basePlan &&
                            offer.offerId == null &&
                            offer.pricingPhases.pricingPhaseList.singleOrNull()?.let { phase ->
                                phase.recurrenceMode == ProductDetails.RecurrenceMode.INFINITE_RECURRING &&
                                    phase.billingPeriod == "P1M"
                            } == true
                    }?.let { offer -> BillingPlan(details, offer) }
            }.sortedWith(PlanPriceComparator())
    }

    /**
     * Stores receipts and the current attempt under the session and owner binding; the attempt key
     * is left out entirely when there is no attempt.
     */
    internal fun persist(target: BillingSession, targetGeneration: Long) {
        checkSession(target, targetGeneration)
        cloud.billingWrite(
            target,
            owner,
            JSONObject()
                .put("receipts", JSONObject(receipts))
                .apply { attempt?.let { put("attempt", it.storageJson()) } }
                .toString(),
        )
    }

    /**
     * Rejects a binding that is not exactly 64 lowercase hex characters. Stored state is read only
     * after owner is set, because it is keyed by owner. An empty stored string means no saved
     * attempt and no receipts.
     */
    internal suspend fun loadCatalog(target: BillingSession, targetGeneration: Long) {
        val catalog = api("/api/billing/native/catalog", null, target, targetGeneration)
            .getJSONObject("providers").getJSONObject("google")
        val binding = catalog.getString("binding")
        if (!binding.matches(Regex("[a-f0-9]{64}"))) error("Check failed.")
        owner = binding
        products = catalog.getJSONObject("products").keys().asSequence().toSet()
        configuredCount = products.size
        salesEnabled = catalog.optBoolean("purchase_enabled", false)
        basePlan = catalog.optString("base_plan", "monthly")
        val stored = cloud.billingRead(target, owner)
        val state = if (stored.isEmpty()) JSONObject() else JSONObject(stored)
        attempt = state.optJSONObject("attempt")?.let { value ->
            BillingAttempt(
                value.getString("id"),
                value.getString("product"),
                value.getString("phase"),
            )
        }
        val savedReceipts = state.optJSONObject("receipts") ?: JSONObject()
        receipts = savedReceipts.keys().asSequence().associateWith(savedReceipts::getString)
            .let { LinkedHashMap(it) }
    }

    /**
     * expires is in seconds and is compared with the clock converted to seconds: expires 1000.0
     * with a clock of 999500 ms gives paidThrough true. A missing expires means 0.0 and so false.
     */
    private suspend fun loadAccount(target: BillingSession, targetGeneration: Long) {
        val user = api("/api/bootstrap", null, target, targetGeneration).getJSONObject("user")
        account = user.optString("name", "WeSticker account")
        plan = user.optString("plan", "free")
        credits = user.optInt("credits")
        paidThrough = user.optDouble("expires", 0.0) > System.currentTimeMillis() / 1000.0
    }

    /**
     * Reports only reportable attempts. A cancelled attempt is cleared and persisted only after
     * the server call succeeds, so a failed report leaves it in place to be retried on the next
     * restore.
     */
    internal suspend fun reportOutcome(target: BillingSession, targetGeneration: Long) {
        val current = attempt ?: return
        if (!current.reportable) return
        api(
            "/api/billing/native/outcome",
            JSONObject().put("attempt", current.id).put("state", current.phase),
            target,
            targetGeneration,
        )
        if (current.phase == "cancelled") {
            attempt = null
            persist(target, targetGeneration)
        }
    }

    /**
     * The server must answer verified; otherwise this throws and run() blocks buying. The attempt
     * is then advanced by BillingRecovery from the active flag.
     */
    private suspend fun verify(
        token: String,
        plan: String,
        target: BillingSession,
        targetGeneration: Long,
    ) {
        val verified = api(
            "/api/billing/native/verify",
            JSONObject().put("provider", "google").put("token", token),
            target,
            targetGeneration,
        )
        if (!verified.optBoolean("verified", false)) error("Check failed.")
        attempt = BillingRecovery.afterVerification(attempt, plan, true, verified.optBoolean("active", false))
        persist(target, targetGeneration)
    }

    /**
     * Accepts only single-product purchases that carry this owner's binding. The receipt is
     * persisted before verification, so a failed verify leaves the token to be retried by
     * restoreLocked.
     */
    internal suspend fun deliver(
        purchase: Purchase,
        target: BillingSession,
        targetGeneration: Long,
    ) {
        checkSession(target, targetGeneration)
        if (purchase.products.size != 1) error("Check failed.")
        if (purchase.accountIdentifiers?.obfuscatedAccountId != owner) {
            throw BillingProblem(
                "This Play purchase belongs to another WeSticker account. Sign in to its original account.",
            )
        }
        // A pending purchase only advances the attempt for the same product. It always blocks
        // further buying and ends delivery without verifying.
        if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
            if (attempt?.product == purchase.products.single()) {
                attempt = attempt?.copy(phase = "pending")
                persist(target, targetGeneration)
                reportOutcome(target, targetGeneration)
            }
            blocked = true
            message = "Payment is pending. Restore after approval; do not pay again."
            return
        }
        if (!BillingRecovery.mayDeliver(
                owner,
                purchase.accountIdentifiers?.obfuscatedAccountId,
                purchase.purchaseState == Purchase.PurchaseState.PURCHASED,
            )
        ) error("Check failed.")
        receipts[purchase.purchaseToken] = purchase.products.single()
        persist(target, targetGeneration)
        verify(purchase.purchaseToken, purchase.products.single(), target, targetGeneration)
    }

    /**
     * The order matters. The catalog must load first because it sets owner and products. Plan
     * lookup failures only shrink the plan list, leaving restore usable. The outcome is reported
     * before purchases are delivered. The account is loaded a second time so the plan and credits
     * reflect any verification.
     */
    internal suspend fun restoreLocked(target: BillingSession, targetGeneration: Long) {
        ready = false
        blocked = true
        loadCatalog(target, targetGeneration)
        loadAccount(target, targetGeneration)
        val loadedPlans = try { queryPlans(products) } catch (cancelled: CancellationException) { throw cancelled } catch (failure: Exception) { emptyList() }
        checkSession(target, targetGeneration)
        plans = loadedPlans
        reportOutcome(target, targetGeneration)
        val purchases = queryPurchases()
        checkSession(target, targetGeneration)
        storeOwned = purchases.isNotEmpty()
        purchases.forEach { deliver(it, target, targetGeneration) }
        val active = purchases.mapTo(mutableSetOf(), Purchase::getPurchaseToken)
        // Iterates a copy and re-verifies only tokens Play no longer lists; active ones were just
        // verified by deliver.
        receipts.toMap().forEach { (token, plan) ->
            if (token !in active) verify(token, plan, target, targetGeneration)
        }
        loadAccount(target, targetGeneration)
        ready = true
        // An open sheet always blocks; otherwise BillingRecovery decides from paidThrough,
        // storeOwned and the attempt.
        blocked = sheet != null || !BillingRecovery.mayPurchase(true, true, paidThrough, storeOwned, attempt)
        if (attempt != null) {
            message = "A purchase is awaiting recovery. No additional payment will be started automatically."
        } else if (plans.size < configuredCount) {
            message = "Some Play Store plans are unavailable. Restore and Manage remain available."
        }
    }

    fun restore() {
        val target = session ?: return
        val targetGeneration = generation
        // A restore requested while other work is busy is dropped, not queued.
        if (!busy) run(target, targetGeneration) { restoreLocked(target, targetGeneration) }
    }

    /**
     * resume reuses an attempt that allows resuming instead of needing an unblocked state. The
     * guard repeats inside run against fresh Play, server and catalog data, because the UI state
     * may be out of date by the time the lock is taken.
     */
    fun purchase(activity: Activity, plan: BillingPlan, resume: Boolean = false) {
        if (busy || sheet != null || !ready ||
            !salesEnabled ||
            (!resume && blocked) ||
            (resume && attempt?.canResume != true)
        ) return
        val target = session ?: return
        val targetGeneration = generation
        run(target, targetGeneration) {
            val purchases = queryPurchases()
            checkSession(target, targetGeneration)
            loadAccount(target, targetGeneration)
            if (purchases.isNotEmpty() || paidThrough) error("Check failed.")
            loadCatalog(target, targetGeneration)
            if (!salesEnabled || plan.id !in products) error("Check failed.")
            val fresh = queryPlans(setOf(plan.id)).single()
            checkSession(target, targetGeneration)
            // Compares the freshly queried offer with the one the user saw; any difference in
            // price or offer token aborts before any attempt is created.
            if (fresh.price != plan.price ||
                fresh.offer.offerToken != plan.offer.offerToken
            ) throw BillingProblem("Store price changed. Refresh plans.")
            if (resume) {
                if (attempt?.canResume != true || attempt?.product != plan.id) {
                    error("Check failed.")
                }
            } else {
                if (attempt != null) error("Check failed.")
                attempt = BillingAttempt(UUID.randomUUID().toString(), plan.id)
            }
            // Persisted before prepare, so the attempt survives if the app dies during the server
            // call.
            persist(target, targetGeneration)
            blocked = true
            val prepared = api(
                "/api/billing/native/prepare",
                JSONObject().put("provider", "google").put("product", plan.id)
                    .put("attempt", attempt!!.id),
                target,
                targetGeneration,
            )
            // The server must echo both this owner binding and this attempt id before the sheet
            // may open.
            if (prepared.getString("binding") != owner ||
                prepared.getString("attempt") != attempt!!.id
            ) error("Check failed.")
            if (activity.isFinishing || activity.isDestroyed || !activity.hasWindowFocus()) {
                error("Check failed.")
            }
            val flowPlan = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(fresh.details)
                .setOfferToken(fresh.offer.offerToken)
                .build()
            val flow = BillingFlowParams.newBuilder()
                .setObfuscatedAccountId(owner)
                .setProductDetailsParamsList(listOf(flowPlan))
                .build()
            // The presented phase and the sheet are recorded before launch, so the listener can
            // match the result to this attempt.
            attempt = attempt?.copy(phase = "presented")
            persist(target, targetGeneration)
            sheet = Sheet(target, targetGeneration, attempt!!.id)
            val launched = client.launchBillingFlow(activity, flow)
            // A cancel reported directly by the launch call is handled here rather than by the
            // listener: the attempt is marked cancelled, reported and cleared, and buying is
            // unblocked. Other non-OK codes leave the sheet and the block in place.
            if (launched.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                attempt = attempt?.copy(phase = "cancelled")
                persist(target, targetGeneration)
                reportOutcome(target, targetGeneration)
                sheet = null
                blocked = false
            } else if (launched.responseCode != BillingClient.BillingResponseCode.OK) {
                message = "Play could not confirm purchase status. Restore before paying again."
            }
        }
    }

    /**
     * Any failure to open the Play subscription page only sets a message.
     */
    fun manage(activity: Activity) {
        try {
            activity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/account/subscriptions?package=art.lazying.westicker"),
                ),
            )
        } catch (failure: Exception) {
            message = "Play subscription management could not be opened."
        }
    }
}

/**
 * Writes the same three keys that loadCatalog reads back into a BillingAttempt.
 */
private fun BillingAttempt.storageJson(): JSONObject = JSONObject()
    .put("id", id).put("product", product).put("phase", phase)
