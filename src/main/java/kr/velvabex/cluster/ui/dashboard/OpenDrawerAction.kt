/*
 * Suspends until the given Compose drawer finishes its open animation.
 */
package kr.velvabex.cluster.ui.dashboard

import androidx.compose.material3.DrawerState

internal suspend fun openDrawer(drawerState: DrawerState) {
    drawerState.open()
}
