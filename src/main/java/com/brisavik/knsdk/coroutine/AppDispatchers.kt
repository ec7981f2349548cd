/*
 * The SDK's coroutine dispatchers: one shared background dispatcher for work off the main thread,
 * and one single thread for the map database, whose objects stay on the thread that opened them.
 */
package com.brisavik.knsdk.coroutine

import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher

object AppDispatchers {
    private val realm: CoroutineDispatcher by lazy {
        Executors.newSingleThreadExecutor { Thread(it, "KNRealm").apply { isDaemon = true } }.asCoroutineDispatcher()
    }

    fun getDispatcher(): CoroutineDispatcher = Dispatchers.IO

    fun realmDispatcher(): CoroutineDispatcher = realm
}
