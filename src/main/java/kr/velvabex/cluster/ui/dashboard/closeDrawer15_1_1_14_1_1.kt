/*
 * Delegates straight to DrawerState.close, which animates the drawer to its closed value.
 */
package kr.velvabex.cluster.ui.dashboard

import androidx.compose.material3.DrawerState

private suspend fun closeDrawer15_1_1_14_1_1(drawerState: DrawerState) = drawerState.close()
