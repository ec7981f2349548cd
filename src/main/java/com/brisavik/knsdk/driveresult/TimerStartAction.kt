/*
 * What a countdown runs as it starts (KNCountDownTimerWrapper.onStart).
 */
package com.brisavik.knsdk.driveresult

interface TimerStartAction : () -> Unit
