/*
 * The map engine's task queue: one background thread that runs the engine's posted tasks in order,
 * so a task posted after a style change runs after the work already queued.
 */
package com.brisavik.knsdk.engine

import android.os.Handler
import android.os.HandlerThread

object EngineContext {
    val taskQueue: Handler? by lazy {
        val thread = HandlerThread("kn_engine_task_queue").apply { start() }
        Handler(thread.looper)
    }
}
