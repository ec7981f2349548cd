/*
 * The SDK's clock for its KPI records: the wall-clock time in milliseconds.
 */
package com.brisavik.knsdk.time

object TimeProvider {
    fun currentTime(): Long = System.currentTimeMillis()
}
