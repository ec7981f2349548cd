/*
 * Checks what the cluster needs to appear on the car-side (BCU) display: whether the app holds
 * WRITE_SECURE_SETTINGS, whether a presentation display is attached, which display the cluster
 * goes to, and whether it has fallen back to the phone's own screen because none is attached.
 */
package kr.velvabex.cluster.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.display.DisplayManager
import android.view.Display

object BcuDisplayGuard {

    fun hasWriteSecure(context: Context): Boolean =
        context.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) ==
            PackageManager.PERMISSION_GRANTED

    fun isMasterClusterEnabled(context: Context): Boolean =
        clusterDisplay(context.getSystemService(DisplayManager::class.java)) != null

    fun getFocusDisplayName(ic: DisplayManager): String = clusterDisplay(ic)?.name ?: "폰 화면"

    fun isFallbackActive(ic: DisplayManager): Boolean = clusterDisplay(ic) == null

    private fun clusterDisplay(dm: DisplayManager?): Display? =
        dm?.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)?.firstOrNull()
}
