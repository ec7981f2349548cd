/*
 * Timer task that drives the traffic-light countdown. Each run decrements the view's remaining
 * seconds on the timer thread, then posts a redraw to the main thread, where views may be touched.
 */
package com.brisavik.knsdk.popupinfo

import android.os.Handler
import android.os.Looper
import com.brisavik.knsdk.ui.component.KNComponentTrafficLightView
import java.util.TimerTask

internal class TrafficLightCountdownTask(val trafficLightView: KNComponentTrafficLightView) : TimerTask() {

    companion object {
        fun updateCountdown(view: KNComponentTrafficLightView) {
            with(view) {
                // Numbers show only above 4: a count of 5 displays "5", while 4 or less clears the
                // text.
                binding.trafficLightTime.text = if (remainSeconds > 4) {
                    "$remainSeconds"
                } else {
                    ""
                }
            }
        }
    }

    override fun run() {
        with(trafficLightView) {
            remainSeconds--
        }

        val mainHandler = Handler(Looper.getMainLooper())
        mainHandler.post {
            updateCountdown(trafficLightView)
        }
    }
}
