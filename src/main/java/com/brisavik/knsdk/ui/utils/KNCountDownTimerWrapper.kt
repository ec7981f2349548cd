/*
 * Holds optional start, tick and finish callbacks and a lifecycle state for a countdown timer;
 * each setter replaces its stored callback, and construction always begins in READY.
 */
package com.brisavik.knsdk.ui.utils

import com.brisavik.knsdk.driveresult.TimerStartAction

class KNCountDownTimerWrapper {

    var timer : CountDownTimer2? = null
    var onStart : (() -> Unit)? = null
    var onFinish : (() -> Unit)? = null
    var onTick : ((Long) -> Unit)? = null
    var onCancel : (() -> Unit)? = null
    var state : State
    enum class State {READY, TICKING, CANCELED, FINISHED}

    fun setOnStart(start : TimerStartAction) {
        onStart = start
    }

    fun setOnFinish(finish : TimerFinishAction) {
        onFinish = finish
    }

    fun setOnTick(tick : TimerTickAction) {
        onTick = tick
    }

    constructor() {
        state = State.READY
    }

}
