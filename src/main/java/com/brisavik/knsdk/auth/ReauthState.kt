package com.brisavik.knsdk.auth

import java.util.concurrent.atomic.AtomicBoolean

/** Whether the SDK is re-authenticating at its gateway after a 401, so it starts only once. */
object ReauthState {
    val isReauthenticating = AtomicBoolean(false)

    fun startReauth() {
        isReauthenticating.set(true)
    }
}
