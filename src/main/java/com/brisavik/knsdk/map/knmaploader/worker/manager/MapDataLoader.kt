/*
 * Downloads map mesh data (geometry, POI icons, parking lots, text and traffic) by working through
 * a collection of items, one request per item. Each request is handed a callback object that holds
 * this loader, the remaining collection and the caller's callback. KNQueryFilter is the shared
 * state, keyed by query type, meshId and meshKey. Every item is marked REQUEST before its request
 * is sent, and an item already at REQUEST is skipped, so one mesh is not fetched twice at the same
 * time. Geometry can also be sent in batches with a shared completion counter. The companion's
 * requestGet sends a plain GET.
 */
package com.brisavik.knsdk.map.knmaploader.worker.manager

import com.brisavik.knsdk.KNLanguageType
import com.brisavik.knsdk.KN_MAP_MESH_GEOMETRY_PATH
import com.brisavik.knsdk.KN_MAP_MESH_PARKING_PATH
import com.brisavik.knsdk.KN_MAP_MESH_TEXT_EN_PATH
import com.brisavik.knsdk.KN_MAP_MESH_TEXT_KO_PATH
import com.brisavik.knsdk.KN_MAP_MESH_TRAFFIC_PATH
import com.brisavik.knsdk.KN_MAP_POI_ICON_PATH
import com.brisavik.knsdk.KN_MAP_SCALES_POI_ICON_PATH
import com.brisavik.knsdk.common.network.http.KNAbsRetrofitClient
import com.brisavik.knsdk.common.network.http.KNHttpRequestType
import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.coroutine.AppDispatchers
import com.brisavik.knsdk.mapdata.GeoMeshEntry
import com.brisavik.knsdk.mapdata.ParkingItem
import com.brisavik.knsdk.mapdata.PoiIconItem
import com.brisavik.knsdk.mapdata.TextMeshEntry
import com.brisavik.knsdk.mapdata.TrafficItem
import com.brisavik.knsdk.network.HttpRequestFactory
import com.brisavik.knsdk.session.MapSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.Queue
import kotlin.jvm.internal.Ref

/**
 * Each request goes through MapResourceManager.requestData, and owner is passed with it as the
 * manager that issues the request.
 */
class MapDataLoader(private val owner: MapResourceManager) {
    /**
     * Returns at once; loadOneTile runs later on a coroutine, so the caller gets no result or
     * error back from this method.
     */
    fun launchLoad(
        tileY: Int,
        callID: String,
        cacheKeyToMap: HashMap<Int, Pair<Int, String>>,
        tileX: Int,
        useCache: Boolean
    ) {
        // A new scope is made on every call and the Job from launch is not kept, so nothing here
        // can cancel or wait for the load.
        val scope = CoroutineScope(AppDispatchers.getDispatcher())

        scope.launch {
            loadOneTile(
                owner = owner,
                tileY = tileY,
                callID = callID,
                cacheKeyToMap = cacheKeyToMap,
                tileX = tileX,
                useCache = useCache
            )
        }
    }


    /**
     * Handles only the head of the queue per call. The rest of the queue and the caller's callback
     * go to GeoLoadCallback, so the queue is drained across calls rather than in a loop.
     */
    fun loadGeometry(
        geoItems: Queue<GeoMeshEntry>,
        callID: String,
        useCache: Boolean,
        callback: ((error: KNError?) -> Unit)?
    ) {
        // An empty queue is the end of the chain, and the caller's callback gets a null error.
        if (geoItems.isEmpty()) {
            callback?.invoke(null)
            return
        }

        // poll removes the head, so the queue shrinks by one on each call whether the item is
        // requested or skipped.
        val geoItem: GeoMeshEntry =
            geoItems.poll()

        // With useCache the item's filter entry is removed first, so it is requested even if an
        // earlier call left it marked as REQUEST.
        if (useCache) {
            KNQueryFilter.removeEntry(
                type = KNQueryFilter.QueryType.GEO,
                tileY = geoItem.id,
                tileX = geoItem.key,
                isInit = true
            )
        } else {
            // Without useCache, an item another request has already claimed is dropped. The method
            // then recurses on the next item at once, with no network call in between.
            if (KNQueryFilter.isStepInList(
                    type = KNQueryFilter.QueryType.GEO,
                    tileY = geoItem.id,
                    tileX = geoItem.key,
                    steps = listOf(KNQueryFilter.QueryStep.REQUEST)
                )
            ) {
                // Each skipped item in a row adds one synchronous stack frame before a request is
                // actually sent.
                if (geoItems.isNotEmpty()) {
                    loadGeometry(geoItems, callID, false, callback)
                } else {
                    callback?.invoke(null)
                }
                return
            }
        }

        // Ref holders are shared with GeoLoadCallback, so the request start time set below is
        // visible to it and the callback can write the response and finish times.
        val responseTime = Ref.LongRef()
        val requestStartTime = Ref.LongRef()
        val finishTime = Ref.LongRef()

        // Marking REQUEST before the request is sent means a concurrent loadGeometry or
        // loadGeometryBatch without useCache will skip this mesh.
        KNQueryFilter.storeStep(
            type = KNQueryFilter.QueryType.GEO,
            geoItem.id,
            geoItem.key,
            step = KNQueryFilter.QueryStep.REQUEST
        )

        // The URL is built from the item's level, meshCode and dataVersion, so a new dataVersion
        // gives a new path for the same mesh.
        val url =
            KN_MAP_MESH_GEOMETRY_PATH(
                geoItem.level,
                geoItem.meshCode,
                geoItem.version
            )

        // The start time is taken just before the request, so time spent on filter checks and URL
        // building is not counted.
        requestStartTime.element = System.currentTimeMillis()

        MapResourceManager.requestData(
            owner,
            geoItem.id,
            callID,
            url,
            false,
            null,
            GeoLoadCallback(
                responseTime = responseTime,
                prevTime = requestStartTime,
                geoItem = geoItem,
                url = url,
                callID = callID,
                useCache = useCache,
                owner = owner,
                mapDataLoader = this,
                geoItems = geoItems,
                callback = callback,
                finishTime = finishTime
            ),
            80
        )
    }

    /**
     * Sends up to batchSize geometry requests at once. For example, batchSize 4 with 10 queued
     * sends 4 in parallel and leaves 6. A queue shorter than batchSize (say 3 against 4) goes to
     * the one-at-a-time loadGeometry path instead.
     */
    fun loadGeometryBatch(
        batchSize: Int,
        geoItems: Queue<GeoMeshEntry>,
        callID: String,
        useCache: Boolean,
        callback: ((error: KNError?) -> Unit)?
    ) {
        if (geoItems.isEmpty())
            callback?.invoke(null)
        else if (geoItems.size < batchSize) {
            loadGeometry(
                geoItems = geoItems,
                callID = callID,
                useCache = useCache,
                callback = callback
            )
        } else {
            // shared counter of finished requests in this batch
            val loadedCount = Ref.IntRef()

            // One MapRendererCallback serves the whole batch, with itemCount set to batchSize. It
            // also gets the queue, loader, callID and useCache for whatever follows the batch.
            val loadEndCallback = MapRendererCallback(
                loadedCountRef0 = loadedCount,
                itemCount = batchSize,
                geoItems = geoItems,
                callback = callback,
                loader = this@MapDataLoader,
                callID = callID,
                useCache = useCache
            )

            // Each iteration polls one item, so batchSize items leave the queue even when some of
            // them are skipped.
            val batchItems = ArrayList<GeoMeshEntry>()
            repeat(batchSize) { _ ->
                // poll returns null on an empty queue, and a null item is simply passed over.
                val geoItem: GeoMeshEntry? = geoItems.poll()

                geoItem?.let {
                    if (useCache) {
                        KNQueryFilter.removeEntry(
                            type = KNQueryFilter.QueryType.GEO,
                            tileY = it.id,
                            tileX = it.key,
                            isInit = true
                        )
                    } else {
                        // An already-requested mesh is passed over with return@repeat. No request
                        // is sent for it in this batch.
                        if (KNQueryFilter.isStepInList(
                                type = KNQueryFilter.QueryType.GEO,
                                tileY = it.id,
                                tileX = it.key,
                                steps = listOf(KNQueryFilter.QueryStep.REQUEST)
                            )
                        ) return@repeat
                    }

                    KNQueryFilter.storeStep(
                        type = KNQueryFilter.QueryType.GEO,
                        tileY = it.id,
                        tileX = it.key,
                        step = KNQueryFilter.QueryStep.REQUEST
                    )

                    batchItems.add(it)
                }
            }

            // Items passed over count as finished, so the shared counter can still reach batchSize.
            loadedCount.element = batchSize - batchItems.size

            if (batchItems.isEmpty()) {
                loadGeometryBatch(batchSize, geoItems, callID, useCache, callback)
                return
            }

            batchItems.forEach {
                val responseTime = Ref.LongRef()
                val requestStartTime = Ref.LongRef()
                val finishTime = Ref.LongRef()
                run {
                    val url =
                        KN_MAP_MESH_GEOMETRY_PATH(
                            it.level,
                            it.meshCode,
                            it.version
                        )

                    requestStartTime.element = System.currentTimeMillis()

                    // Unlike loadGeometry, the per-item GeometryCallback gets the shared end
                    // callback rather than the caller's callback.
                    MapResourceManager.requestData(
                        owner,
                        it.id,
                        callID,
                        url,
                        false,
                        null,
                        GeometryCallback(
                            responseTime = responseTime,
                            prevTime = requestStartTime,
                            geoItem = it,
                            url = url,
                            callID = callID,
                            useCache = useCache,
                            owner = owner,
                            mapDataLoader = this@MapDataLoader,
                            loadedMeshEndCallback = loadEndCallback,
                            finishTime = finishTime
                        ),
                        80
                    )
                }
            }
        }
    }

    /**
     * Works through the list from its first element. first() only peeks: the item is removed here
     * only on the skip path, and on the request path the item and list are handed to
     * PoiIconCallback.
     */
    fun loadPoiIcons(
        iconItems: ArrayList<PoiIconItem>,
        callID: String,
        callback: ((error: KNError?) -> Unit)?
    ) {
        // An empty list ends the chain with a null error.
        if (iconItems.isEmpty()) {
            callback?.invoke(null)
        } else {
            val item = iconItems.first()

            // Icons have no useCache override, so an icon already marked REQUEST for its meshId
            // and meshKey is always skipped.
            if (KNQueryFilter.isStepInList(
                    type = KNQueryFilter.QueryType.TEXTURE,
                    tileY = item.id,
                    tileX = item.key,
                    steps = listOf(KNQueryFilter.QueryStep.REQUEST)
                )
            ) {
                if (iconItems.isNotEmpty()) {
                    // The skipped item must be removed before recursing, or first() would return
                    // it again.
                    iconItems.remove(item)
                    loadPoiIcons(iconItems, callID, callback)
                } else {
                    callback?.invoke(null)
                }

                return
            }

            KNQueryFilter.storeStep(
                type = KNQueryFilter.QueryType.TEXTURE,
                tileY = item.id,
                tileX = item.key,
                step = KNQueryFilter.QueryStep.REQUEST
            )

            // Scaled icons use a path built from the icon name, "png" and the size's prefix; other
            // icons use a path built from the name alone.
            val scale = item.poiSize
            val url =
                if (item.isScaled)
                    KN_MAP_SCALES_POI_ICON_PATH(item.iconName, "png", scale.prefix)
                else
                    KN_MAP_POI_ICON_PATH(item.iconName)

            // Besides the URL, a text built from the item's dbVersion, dbKeyName and dbMd5Data is
            // passed to requestData.
            MapResourceManager.requestData(
                owner,
                item.id,
                callID,
                url,
                true,
                "db_version : ${item.dbVersion}, db_key_name : ${item.dbKeyName}, db_md5_data: ${item.dbMd5Data}",
                PoiIconCallback(
                    iconItem = item,
                    iconItems = iconItems,
                    loader = this,
                    callID = callID,
                    callback = callback,
                    url = url,
                    owner = owner
                ),
                16
            )
        }
    }

    /**
     * Follows the same peek, skip or request pattern as loadPoiIcons, using the PARKING query type
     * and a URL built only from meshCode.
     */
    fun loadParkingLots(
        parkingItems:ArrayList<ParkingItem>,
        callID: String,
        callback: ((error: KNError?) -> Unit)?) {
        if (parkingItems.isEmpty()) {
            callback?.invoke(null)
        } else {
            // first() peeks without removing; the item leaves the list here only when it is
            // skipped.
            val parkingItem = parkingItems.first()

            if (KNQueryFilter.isStepInList(
                    type = KNQueryFilter.QueryType.PARKING,
                    tileY = parkingItem.id,
                    tileX = parkingItem.key,
                    steps = listOf(KNQueryFilter.QueryStep.REQUEST)
                )
            ) {
                if (parkingItems.isNotEmpty()) {
                    // The skipped item is removed before recursing so the next call sees the next
                    // lot.
                    parkingItems.remove(parkingItem)
                    loadParkingLots(parkingItems, callID, callback)
                } else {
                    callback?.invoke(null)
                }

                return
            }

            KNQueryFilter.storeStep(
                type = KNQueryFilter.QueryType.PARKING,
                tileY = parkingItem.id,
                tileX = parkingItem.key,
                step = KNQueryFilter.QueryStep.REQUEST
            )

            val url =
                KN_MAP_MESH_PARKING_PATH(
                    parkingItem.meshCode)

            // The item and remaining list go to ParkingCallback, along with the caller's callback.
            MapResourceManager.requestData(
                owner,
                parkingItem.id,
                callID,
                url,
                true,
                null,
                ParkingCallback(
                    parkingItem = parkingItem,
                    parkingItems = parkingItems,
                    loader = this,
                    callID = callID,
                    callback = callback,
                    owner = owner,
                    url = url
                ),
                80
            )
        }
    }

    /**
     * Text meshes follow the same peek-based walk as icons and parking, with a useCache override
     * like the one in geometry.
     */
    fun loadTexts(
        textItems: ArrayList<TextMeshEntry>,
        callID: String,
        useCache: Boolean,
        callback: ((error: KNError?) -> Unit)?) {
        if (textItems.isEmpty()) {
            callback?.invoke(null)
        } else {
            val item = textItems.first()

            // With useCache the TEXT filter entry is cleared, so the REQUEST check below is
            // bypassed and the mesh is fetched again.
            if (useCache) {
                KNQueryFilter.removeEntry(
                    type = KNQueryFilter.QueryType.TEXT,
                    tileY = item.id,
                    tileX = item.key,
                    isInit = true
                )
            } else {
                // Without useCache, a mesh already marked REQUEST is removed from the list and the
                // walk moves on to the next item.
                if (KNQueryFilter.isStepInList(
                        type = KNQueryFilter.QueryType.TEXT,
                        tileY = item.id,
                        tileX = item.key,
                        steps = listOf(KNQueryFilter.QueryStep.REQUEST))
                ) {
                    if (textItems.isNotEmpty()) {
                        textItems.remove(item)
                        loadTexts(textItems, callID, useCache, callback)
                    } else {
                        callback?.invoke(null)
                    }

                    return
                }
            }

            KNQueryFilter.storeStep(
                type = KNQueryFilter.QueryType.TEXT,
                tileY = item.id,
                tileX = item.key,
                step = KNQueryFilter.QueryStep.REQUEST
            )

            // The path follows the current session language: Korean selects the KO path, and every
            // other language falls back to the EN path. Both use level, meshCode and dataVersion.
            val url =
                when (MapSession.languageType) {
                    KNLanguageType.KNLanguageType_KOREAN ->
                        KN_MAP_MESH_TEXT_KO_PATH(
                            item.level,
                            item.meshCode,
                            item.version)

                    else ->
                        KN_MAP_MESH_TEXT_EN_PATH(
                            item.level,
                            item.meshCode,
                            item.version)
                }

            // TextCallback receives useCache along with the list, so that setting can be carried
            // to later items.
            MapResourceManager.requestData(
                owner,
                item.id,
                callID,
                url,
                true,
                null,
                TextCallback(
                    textItem = item,
                    textItems = textItems,
                    mapDataLoader = this,
                    callID = callID,
                    useCache = useCache,
                    callback = callback,
                    url = url,
                    owner = owner
                ),
                80
            )
        }
    }

    /**
     * Traffic meshes have no cache override. An item already at REQUEST is always dropped, and
     * otherwise the first item is marked and requested.
     */
    fun loadTrafficMeshes(
        trafficItems: ArrayList<TrafficItem>,
        callID: String,
        callback: ((error: KNError?) -> Unit)?) {
        if (trafficItems.isEmpty()) {
            callback?.invoke(null)
        } else {
            // first() peeks, so the list keeps the item while its request is pending.
            val trafficItem = trafficItems.first()

            if (KNQueryFilter.isStepInList(
                    type = KNQueryFilter.QueryType.TRAFFIC,
                    tileY = trafficItem.id,
                    tileX = trafficItem.key,
                    steps = listOf(KNQueryFilter.QueryStep.REQUEST)
                )
            ) {
                if (trafficItems.isNotEmpty()) {
                    // Remove first, then recurse; otherwise the same item would be checked
                    // forever.
                    trafficItems.remove(trafficItem)
                    loadTrafficMeshes(trafficItems, callID, callback)
                } else {
                    callback?.invoke(null)
                }

                return
            }

            KNQueryFilter.storeStep(
                type = KNQueryFilter.QueryType.TRAFFIC,
                tileY = trafficItem.id,
                tileX = trafficItem.key,
                step = KNQueryFilter.QueryStep.REQUEST
            )

            // The traffic URL uses only level and meshCode, with no dataVersion, unlike geometry
            // and text.
            val url =
                KN_MAP_MESH_TRAFFIC_PATH(
                    trafficItem.level,
                    trafficItem.meshCode)

            // TrafficCallback gets the item, the remaining list and the caller's callback.
            MapResourceManager.requestData(
                owner,
                trafficItem.id,
                callID,
                url,
                true,
                null,
                TrafficCallback(
                    trafficItem = trafficItem,
                    trafficItems = trafficItems,
                    loader = this,
                    callID = callID,
                    callback = callback,
                    url = url,
                    owner = owner
                ),
                80
            )
        }
    }

    /**
     * Refreshes the expired traffic tiles of display tileY: each tile id of cacheKeyToMap (with its
     * mesh code and cache key) leaves the query filter and is requested again at level tileX.
     */
    private fun loadOneTile(
        owner: MapResourceManager,
        tileY: Int,
        callID: String,
        cacheKeyToMap: HashMap<Int, Pair<Int, String>>,
        tileX: Int,
        useCache: Boolean
    ) {
        val items = ArrayList<TrafficItem>()
        for ((tileId, codeAndKey) in cacheKeyToMap) {
            KNQueryFilter.removeEntry(KNQueryFilter.QueryType.TRAFFIC, tileId, codeAndKey.second, true)
            items.add(TrafficItem().apply {
                id = tileId
                meshCode = codeAndKey.first
                key = codeAndKey.second
                level = tileX
            })
        }
        loadTrafficMeshes(items, callID, null)
    }

    companion object {
        @JvmStatic
        fun requestGet(
            tileY: Int,
            callType: KNHttpRequestType,
            loader: MapDataLoader,
            url: String,
            callID: String,
            callback: ((error: KNError?, response: Map<String, Any?>?) -> Unit)?,
            useLoadCache: Boolean
        ) {
            // The request is built by HttpRequestFactory with a GetRequestCallback that carries
            // tileY, callID and the URL. useLoadCache is passed both to that callback as isWorker
            // and directly to KNAbsRetrofitClient.request.
            KNAbsRetrofitClient.request(
                HttpRequestFactory.create(
                    url = url,
                    requestType = callType,
                    callback = GetRequestCallback(
                        tileY = tileY,
                        callType = callType,
                        loader = loader,
                        callID = callID,
                        url = url,
                        callback = callback,
                        isWorker = useLoadCache
                    )
                ),
                "GET",
                false,
                useLoadCache,
                2
            )
        }
    }
}
