/*
 * Redraws a renderer from its data after its view came back from multi-window mode (a coroutine
 * body the map view runs blocking while the renderer is marked resizing).
 */
package com.brisavik.knsdk.maprender

import kotlinx.coroutines.CoroutineScope

fun ResetRendererJob(renderer: MapRenderer): suspend CoroutineScope.() -> Unit = {
    renderer.refresh()
}
