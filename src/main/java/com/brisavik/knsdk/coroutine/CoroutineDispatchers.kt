/*
 * The dispatchers the map's tasks run on: main for the UI, io for loads and database work,
 * computation for the camera's work off the main thread.
 */
package com.brisavik.knsdk.coroutine

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

object CoroutineDispatchers {
    val ui = Ui
    val worker = Worker

    fun computation(): CoroutineDispatcher = Dispatchers.Default

    object Ui {
        fun main(): CoroutineDispatcher = Dispatchers.Main
    }

    object Worker {
        fun io(): CoroutineDispatcher = Dispatchers.IO
    }
}
