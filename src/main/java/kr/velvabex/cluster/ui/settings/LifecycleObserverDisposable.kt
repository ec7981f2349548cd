/*
 * Ties removal of a lifecycle observer to a Compose effect's disposal, so the observer stays
 * registered only while the effect remains in composition.
 */
package kr.velvabex.cluster.ui.settings

import androidx.compose.runtime.DisposableEffectResult

/**
 * Disposable for the LifecycleEventObserver registered by a DisposableEffect
 * in [SettingsScreen]; removes the observer on dispose.
 */
internal class LifecycleObserverDisposable(
    private val lifecycleOwner: androidx.lifecycle.LifecycleOwner,
    private val observer: androidx.lifecycle.LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
