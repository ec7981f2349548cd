package com.brisavik.knsdk

import org.junit.Assert.assertTrue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Hands [block] a callback and waits up to 20 s for the value it is called with. */
internal fun <T> await(block: ((T) -> Unit) -> Unit): T {
    val latch = CountDownLatch(1)
    var value: T? = null
    block { value = it; latch.countDown() }
    assertTrue(latch.await(20, TimeUnit.SECONDS))
    @Suppress("UNCHECKED_CAST") return value as T
}
