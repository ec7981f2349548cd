/*
 * A view that hides itself after a while: startHideTimer (re)schedules hideAction after
 * hideDelaySeconds (read as milliseconds) on the main thread, stopHideTimer cancels it. The
 * companion pauses and resumes the timer of a view that has one, e.g. while a slider is dragged.
 */
package com.brisavik.knsdk.ui.view

import android.os.Handler
import android.os.Looper
import java.util.Timer
import java.util.TimerTask

interface KNHideTimerView {
    var timer: Timer?
    var timerTask: TimerTask?
    val hideDelaySeconds: Long

    fun hideAction()

    fun startHideTimer() {
        stopHideTimer()
        val handler = Handler(Looper.getMainLooper())
        timerTask = object : TimerTask() {
            override fun run() {
                handler.post { hideAction() }
            }
        }
        timer = Timer().apply { schedule(timerTask, hideDelaySeconds) }
    }

    fun stopHideTimer() {
        timerTask?.cancel()
        timerTask = null
        timer?.cancel()
        timer = null
    }

    companion object {
        fun stopTracking(view: KNHideTimerView) = view.stopHideTimer()

        fun startTrackingWithDelay(view: KNHideTimerView) = view.startHideTimer()
    }
}
