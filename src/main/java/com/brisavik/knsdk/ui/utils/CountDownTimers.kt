/*
 * The countdown behind KNCountDownTimerWrapper: CountDownTimer2 is Android's CountDownTimer;
 * WrapperCountDownTimer ticks every 100 ms into the wrapper's onTick (state TICKING) and, at the
 * end, sets FINISHED and calls its onFinish.
 */
package com.brisavik.knsdk.ui.utils

import android.os.CountDownTimer

interface TimerTickAction : (Long) -> Unit
interface TimerFinishAction : () -> Unit

abstract class CountDownTimer2(millisInFuture: Long, countDownInterval: Long) :
    CountDownTimer(millisInFuture, countDownInterval)

class WrapperCountDownTimer(millisInFuture: Long, private val wrapper: KNCountDownTimerWrapper) :
    CountDownTimer2(millisInFuture, 100L) {

    override fun onTick(millisUntilFinished: Long) {
        wrapper.state = KNCountDownTimerWrapper.State.TICKING
        wrapper.onTick?.invoke(millisUntilFinished)
    }

    override fun onFinish() {
        wrapper.state = KNCountDownTimerWrapper.State.FINISHED
        wrapper.onFinish?.invoke()
    }
}
