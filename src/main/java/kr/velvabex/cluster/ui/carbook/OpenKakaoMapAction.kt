/*
 * A no-argument callback that calls openKakaoMap with the captured context and charger.
 */
package kr.velvabex.cluster.ui.carbook

import android.content.Context

private class OpenKakaoMapAction(private val context: Context, private val st: NearbyChargerGuideItem) : () -> Unit {
    override fun invoke() = openKakaoMap(context, st)
}
