/*
 * The counter the renderers and the thermal monitor share. It starts at 10000 (the monitor's
 * level (count - 10000) / 1000 + 1 is then 1); a renderer that ends lowers it by 1000 while it is
 * above 10000. Both names reach the same counter.
 */
package com.brisavik.knsdk.render

import java.util.concurrent.atomic.AtomicInteger

object ActiveRenderCounter {
    @JvmField
    val count: AtomicInteger = AtomicInteger(10000)

    @JvmField
    val activeRenderCount: AtomicInteger = count
}
