/*
 * Starts a suspending close of the given drawer, so callers need a coroutine scope.
 */
package kr.velvabex.cluster.ui.dashboard

import androidx.compose.material3.DrawerState

private suspend fun closeDrawer15_1_1_2_1_1(drawerState: DrawerState) = drawerState.close()
