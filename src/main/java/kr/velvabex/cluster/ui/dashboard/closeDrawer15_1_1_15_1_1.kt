/*
 * Closes the drawer through its state holder and suspends until the animation ends.
 */
package kr.velvabex.cluster.ui.dashboard

import androidx.compose.material3.DrawerState

private suspend fun closeDrawer15_1_1_15_1_1(drawerState: DrawerState) = drawerState.close()
