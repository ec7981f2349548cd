/*
 * Suspends until the given Compose drawer finishes its close animation.
 */
package kr.velvabex.cluster.ui.dashboard

import androidx.compose.material3.DrawerState

internal suspend fun closeDrawer(drawerState: DrawerState) {
    drawerState.close()
}
