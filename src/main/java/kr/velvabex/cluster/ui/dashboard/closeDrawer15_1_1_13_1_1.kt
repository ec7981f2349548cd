/*
 * Awaits the drawer's close animation, which stops if the calling coroutine is cancelled.
 */
package kr.velvabex.cluster.ui.dashboard

import androidx.compose.material3.DrawerState

private suspend fun closeDrawer15_1_1_13_1_1(drawerState: DrawerState) = drawerState.close()
