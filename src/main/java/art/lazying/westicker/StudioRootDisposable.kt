/*
 * Cleanup returned to a Compose DisposableEffect: on dispose it detaches the lifecycle observer
 * and closes the billing store.
 */
package art.lazying.westicker

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class StudioRootDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val billing: NativeBillingStore,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        // Closing here ties the billing store's lifetime to this effect.
        billing.close()
    }
}
