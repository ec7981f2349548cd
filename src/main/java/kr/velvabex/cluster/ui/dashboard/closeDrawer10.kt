/*
 * Closes the given drawer with animation, suspending until it is fully closed.
 */
package kr.velvabex.cluster.ui.dashboard

import androidx.compose.material3.DrawerState

private suspend fun closeDrawer10(drawerState: DrawerState) = drawerState.close()
