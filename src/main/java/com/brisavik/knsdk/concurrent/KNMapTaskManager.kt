/*
 * The map data's coroutine pools: the worker pool (one thread for the store's start, the IO pool
 * for loads) and the result pool (one thread that applies answers, so they apply in order).
 */
package com.brisavik.knsdk.concurrent

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import java.util.concurrent.Executors

object KNMapTaskManager {
    private fun singleThread(name: String): CoroutineDispatcher =
        Executors.newSingleThreadExecutor { Thread(it, name).apply { isDaemon = true } }.asCoroutineDispatcher()

    class WorkerPool {
        private val init by lazy { singleThread("KNMapInit") }

        fun initDispatcher(): CoroutineDispatcher = init

        fun ioDispatcher(): CoroutineDispatcher = Dispatchers.IO
    }

    class ResultPool {
        private val result by lazy { singleThread("KNMapResult") }

        fun resultDispatcher(): CoroutineDispatcher = result
    }

    @JvmField
    val workerPool = WorkerPool()

    @JvmField
    val resultPool = ResultPool()
}
