/*
 * Animates the drawer closed and returns only once the close animation finishes.
 */
package kr.velvabex.cluster.ui.dashboard

import androidx.compose.material3.DrawerState

private suspend fun closeDrawer15_1_1_11_1_1(drawerState: DrawerState) = drawerState.close()
