/*
 * Binds a charger item to a coroutine scope, context, back callback and container, so navigation
 * to that charger can be handed around as a plain no-argument function that calls
 * navigateToCharger.
 */
package kr.velvabex.cluster.ui.carbook

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kr.velvabex.cluster.di.AppContainer

private class NavigateToChargerAction(
    private val st: NearbyChargerGuideItem,
    private val scope: CoroutineScope,
    private val context: Context,
    private val onBack: () -> Unit,
    private val container: AppContainer,
) : () -> Unit {
    override fun invoke() = navigateToCharger(scope, context, onBack, container, st)
}
