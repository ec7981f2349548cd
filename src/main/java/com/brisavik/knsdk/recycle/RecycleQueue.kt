/*
 * GL names (or keys) given up on any thread, freed later on the GL thread by deleteRecycled.
 */
package com.brisavik.knsdk.recycle

import java.util.concurrent.ConcurrentLinkedQueue

class RecycleQueue<T>(private val delete: (T) -> Unit) {
    private val queue = ConcurrentLinkedQueue<T>()

    fun add(item: T) {
        queue.add(item)
    }

    fun deleteRecycled() {
        var item = queue.poll()
        while (item != null) {
            delete(item)
            item = queue.poll()
        }
    }
}
