/*
 * The pause state of the SDK's network requests; resume lets them go on.
 */
package com.brisavik.knsdk.network

object NetworkThreadControl {
    @Volatile
    var isPaused: Boolean = false

    fun resume() {
        isPaused = false
    }
}
