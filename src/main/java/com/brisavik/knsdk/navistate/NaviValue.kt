/*
 * One observable value of the navigation view's shared state. Setting it tells each observer the
 * new value on the caller's thread; postValue sets it on the main thread.
 */
package com.brisavik.knsdk.navistate

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

class NaviValue<T>(initial: T) {
    private val observers = CopyOnWriteArrayList<ValueObserver<T>>()

    var value: T = initial
        set(newValue) {
            field = newValue
            observers.forEach { it.onChanged(newValue) }
        }

    fun set(newValue: T) {
        value = newValue
    }

    fun postValue(newValue: T) {
        Handler(Looper.getMainLooper()).post { value = newValue }
    }

    fun addObserver(observer: ValueObserver<T>) {
        observers.addIfAbsent(observer)
    }

    fun removeObserver(observer: ValueObserver<T>) {
        observers.remove(observer)
    }
}
