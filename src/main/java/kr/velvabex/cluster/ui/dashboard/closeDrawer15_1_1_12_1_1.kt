/*
 * Hides the drawer by animating its state to closed, suspending meanwhile.
 */
package kr.velvabex.cluster.ui.dashboard

import androidx.compose.material3.DrawerState

private suspend fun closeDrawer15_1_1_12_1_1(drawerState: DrawerState) = drawerState.close()
