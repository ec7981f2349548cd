/*
 * Hears each new value of a NaviValue.
 */
package com.brisavik.knsdk.navistate

fun interface ValueObserver<T> {
    fun onChanged(value: T)
}
