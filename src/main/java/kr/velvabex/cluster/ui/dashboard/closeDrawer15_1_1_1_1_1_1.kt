/*
 * Suspends while the drawer animates shut, so it must run inside a coroutine.
 */
package kr.velvabex.cluster.ui.dashboard

import androidx.compose.material3.DrawerState

private suspend fun closeDrawer15_1_1_1_1_1_1(drawerState: DrawerState) = drawerState.close()
