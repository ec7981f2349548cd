/*
 * Exception handlers of MapDataManager's background loads: a failed load is logged and dropped
 * (the cell or icon is asked for again by a later query).
 */
package com.brisavik.knsdk.display

import com.brisavik.knsdk.KNLog
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

open class MeshLoadErrorHandler(key: CoroutineContext.Key<*>, private val kind: String) :
    AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        KNLog("$kind load failed: $exception")
    }
}

class GeometryMeshErrorHandler(key: CoroutineContext.Key<*>) : MeshLoadErrorHandler(key, "geometry")

class TextMeshErrorHandler(key: CoroutineContext.Key<*>) : MeshLoadErrorHandler(key, "text")

class TrafficMeshErrorHandler(key: CoroutineContext.Key<*>) : MeshLoadErrorHandler(key, "traffic")

class TrafficRefreshErrorHandler(key: CoroutineContext.Key<*>) : MeshLoadErrorHandler(key, "traffic refresh")

class PoiIconErrorHandler(key: CoroutineContext.Key<*>) : MeshLoadErrorHandler(key, "poi icon")
