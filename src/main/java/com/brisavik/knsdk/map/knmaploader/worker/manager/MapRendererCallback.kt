/*
 * End of one geometry batch: counts the batch's finished meshes and, once all itemCount are in,
 * sends the next batch of the queue (which ends with the caller's callback when it is empty).
 */
package com.brisavik.knsdk.map.knmaploader.worker.manager

import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.mapdata.GeoMeshEntry
import java.util.Queue
import kotlin.jvm.internal.Ref

internal class MapRendererCallback(
    private val loadedCountRef0: Ref.IntRef,
    private val itemCount: Int,
    private val geoItems: Queue<GeoMeshEntry>,
    private val callback: ((KNError?) -> Unit)?,
    private val loader: MapDataLoader,
    private val callID: String,
    private val useCache: Boolean
) : (KNError?) -> Unit {
    override fun invoke(error: KNError?) {
        val done = synchronized(loadedCountRef0) { ++loadedCountRef0.element == itemCount }
        if (done) loader.loadGeometryBatch(itemCount, geoItems, callID, useCache, callback)
    }
}
