/*
 * A no-argument callback that calls openNaverMap with the captured context and charger.
 */
package kr.velvabex.cluster.ui.carbook

import android.content.Context

private class OpenNaverMapAction(private val context: Context, private val st: NearbyChargerGuideItem) : () -> Unit {
    override fun invoke() = openNaverMap(context, st)
}
