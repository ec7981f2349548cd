/*
 * Moves the pending in-memory map cache entries into the Realm store and reports which entries
 * still need work. Geometry, text, POI icon and traffic buffers are drained one after another.
 * Kind 1 entries are either turned into Realm records or, when isInvalidMesh returns false, handed
 * back as requests; kind 2 entries are collected as removals. Parking and stale-id lists come from
 * MapStorage.SyncState for the given target. A single launched transaction writes everything and
 * may reopen the Realm, while the callback gets the request and removal lists without waiting for
 * that transaction.
 */
package com.brisavik.knsdk.display

import com.brisavik.knsdk.KNLanguageType
import com.brisavik.knsdk.actor.FloatBytes
import com.brisavik.knsdk.cache2.CachedFile
import com.brisavik.knsdk.cachemodel.ParkingModel
import com.brisavik.knsdk.cache2.TextEnModel
import com.brisavik.knsdk.cache2.TextKoModel
import com.brisavik.knsdk.cache2.TrafficModel
import com.brisavik.knsdk.codec.Base64Encoder
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.common.util.MBR
import com.brisavik.knsdk.coroutine.AppDispatchers
import com.brisavik.knsdk.layerrecord.LabelRecord
import com.brisavik.knsdk.layerrecord.LayerRecord
import com.brisavik.knsdk.layerrecord.TextLayerRecord
import com.brisavik.knsdk.mapobject.MapPointObject
import com.brisavik.knsdk.overlays.MapText
import com.brisavik.knsdk.meshbuilder.CachedMeshBuilder
import com.brisavik.knsdk.meshbuilder.MeshBuilder
import com.brisavik.knsdk.meshbuilder.TextMeshBuilder
import com.brisavik.knsdk.mapdata.GeoMeshEntry
import com.brisavik.knsdk.mapdata.PoiIconItem
import com.brisavik.knsdk.mapdata.TextMeshEntry
import com.brisavik.knsdk.mapdata.TrafficItem
import com.brisavik.knsdk.core.MapFetcher.MapFetchRequest
import com.brisavik.knsdk.meshlayer.TextMeshLayer
import com.brisavik.knsdk.table.GeometryRecord
import com.brisavik.knsdk.meshrecord.ParkingRecord
import com.brisavik.knsdk.table.TextEnRecord
import com.brisavik.knsdk.table.TextKoRecord
import com.brisavik.knsdk.table.TrafficRecord
import com.brisavik.knsdk.objectrecord.ArcRecord
import com.brisavik.knsdk.objectrecord.ObjectRecord
import com.brisavik.knsdk.objectrecord.TextRecord
import com.brisavik.knsdk.record.BoundsRecord
import com.brisavik.knsdk.record.IntPointRecord
import com.brisavik.knsdk.record.PoiIconRecord
import com.brisavik.knsdk.session.MapSession
import io.realm.RealmList
import io.realm.RealmModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * On success the callback receives an outer list of two lists, requests first and removals second,
 * each holding five lists in the order geometry, text, POI, traffic, parking; callers index them
 * by that position.
 */
suspend fun CoroutineScope.syncMapCache(
    callback: (ArrayList<ArrayList<*>>) -> Unit,
    target: MapStorage.SyncState
) {
    // With no open Realm nothing is drained, so all buffered entries stay in memory for a later
    // sync, and the callback gets an empty outer list rather than the two-list shape.
    if (MapStorage.realm == null) {
        callback.invoke(ArrayList<ArrayList<*>>())
        return
    }
    val geoRequests = ArrayList<GeoMeshEntry>()
    val geoRemovals = ArrayList<GeoMeshEntry>()
    val geoResults = ArrayList<GeometryRecord>()
    val temp = MeshCacheStore.memoryCache.geoEntries
    if (temp != null) {
        // Draining and then resetting the buffer means each entry is handled by one sync only;
        // items here are a snapshot that later additions do not change.
        val items = temp.drain()
        temp.reset()
        val levelData = MapSession.levelData
        // With no level data the builder gets scale 0 and an empty MBR of two default points.
        val builder = MeshBuilder(levelData?.scale ?: 0.0f, levelData?.bounds ?: MBR(IntPoint(), IntPoint()))
        for (x in items) {
            val status = x.kind
            // Only kind 1 (store or request) and kind 2 (removal) are handled; any other kind is
            // dropped silently.
            if (status == 1) {
                if (!MapStorage.SyncState.isInvalidMesh(x.data)) {
                    geoRequests.add(x)
                    continue
                }
                // The stored hash is the entry's md5 when present, else the Base64 of its raw
                // data, else an empty string when both are null.
                val hash = x.md5 ?: x.data?.let { Base64Encoder.encode(it) } ?: ""
                val mesh = builder.build(true, x.bounds, x.data, null, false)
                val bounds = mesh.bounds
                // Meshes without bounds are stored with a null BoundsRecord rather than being
                // skipped.
                val boxed = if (bounds != null) {
                    BoundsRecord(IntPointRecord(bounds.min.x, bounds.min.y), IntPointRecord(bounds.max.x, bounds.max.y))
                } else {
                    null
                }
                val layers = RealmList<LayerRecord>()
                for (y in mesh.layers) {
                    // Only layers that are MapFetchRequest instances are persisted; any other
                    // layer type is left out of the record.
                    val key = y as? MapFetchRequest ?: continue
                    val arcs = key.objects?.let {
                        val arcList = RealmList<ArcRecord>()
                        for (objectItem in it) {
                            // Each point object becomes an ArcRecord of its radius plus an 8-byte
                            // blob of two floats, center x then y; other object types are skipped.
                            if (objectItem is MapPointObject) {
                                val center = objectItem.center
                                val arcBytes = FloatBytes.toByteArray(floatArrayOf(center.x, center.y))
                                arcList.add(ArcRecord(objectItem.radius, arcBytes))
                            }
                        }
                        arcList
                    }
                    val labels = key.labels?.let {
                        val labelList = RealmList<LabelRecord>()
                        for (label in it) {
                            // Labels are copied field by field into a fresh record, so the stored
                            // copy does not refer to the mesh's label objects.
                            val names = LabelRecord(0)
                            names.labelId = label.labelId
                            names.textId = label.textId
                            names.styleId = label.styleId
                            names.minLevel = label.minLevel
                            names.maxLevel = label.maxLevel
                            names.offsetX = label.offsetX
                            names.offsetY = label.offsetY
                            labelList.add(names)
                        }
                        labelList
                    }
                    val corners = key.corners
                    // Only corners 0 and 2 are kept, giving a 16-byte blob of four floats; corners
                    // must therefore hold at least three points or this line throws.
                    val bytes = FloatBytes.toByteArray(
                        floatArrayOf(corners[0].x, corners[0].y, corners[2].x, corners[2].y)
                    )
                    layers.add(LayerRecord(key.id, key.style.id, arcs, labels, bytes))
                }
                geoResults.add(GeometryRecord(x.id, x.version, hash, boxed, layers))
            } else if (status == 2) {
                // Removed entries are not deleted here; the transaction below only updates the
                // version of the matching stored record.
                geoRemovals.add(x)
            }
        }
    }
    val textRequests = ArrayList<TextMeshEntry>()
    val textRemovals = ArrayList<TextMeshEntry>()
    val textResults = ArrayList<RealmModel>()
    val textTemp = MeshCacheStore.memoryCache.textEntries
    if (textTemp != null) {
        val items = textTemp.drain()
        textTemp.reset()
        val levelData2 = MapSession.textLevelData
        // Text meshes use their own level data, with the same scale 0 and empty MBR fallback as
        // geometry.
        val builder2 = TextMeshBuilder(levelData2?.scale ?: 0.0f, levelData2?.bounds ?: MBR(IntPoint(), IntPoint()))
        for (item2 in items) {
            when (item2.kind) {
                1 -> {
                    if (!MapStorage.SyncState.isInvalidMesh(item2.data)) {
                        textRequests.add(item2)
                        continue
                    }
                    val hash = item2.md5 ?: item2.data?.let { Base64Encoder.encode(it) } ?: ""
                    val mesh = builder2.build(item2.bounds, item2.data, null, false)
                    val bounds2 = mesh.bounds
                    val boxed2 = if (bounds2 != null) {
                        BoundsRecord(IntPointRecord(bounds2.min.x, bounds2.min.y), IntPointRecord(bounds2.max.x, bounds2.max.y))
                    } else {
                        null
                    }
                    val layerRecords = toTextLayerRecords(mesh.layers)
                    val textLayerRecords = toTextLayerRecords(mesh.textLayers)
                    // Korean text meshes are stored in their own table
                    val record: RealmModel = when (MapSession.languageType) {
                        KNLanguageType.KNLanguageType_KOREAN ->
                            TextKoRecord(item2.id, item2.version, hash, boxed2, layerRecords, textLayerRecords)
                        else ->
                            TextEnRecord(item2.id, item2.version, hash, boxed2, layerRecords, textLayerRecords)
                    }
                    textResults.add(record)
                }
                2 -> textRemovals.add(item2)
            }
        }
    }
    val poiRequests = ArrayList<PoiIconItem>()
    val poiRemovals = ArrayList<PoiIconItem>()
    val poiResults = ArrayList<PoiIconRecord>()
    val poiTemp = MeshCacheStore.memoryCache.poiEntries
    if (poiTemp != null) {
        val items = poiTemp.drain()
        poiTemp.reset()
        // POI icons are stored as their raw data with no mesh build, so there is no bounds or
        // layer conversion for them.
        val iterator = items.iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            val kind = item.kind
            if (kind == 1) {
                if (!MapStorage.SyncState.isInvalidMesh(item.data)) {
                    poiRequests.add(item)
                } else {
                    val hash = item.md5 ?: item.data?.let { Base64Encoder.encode(it) } ?: ""
                    poiResults.add(PoiIconRecord(item.id, item.version, hash, item.data))
                }
            } else if (kind == 2) {
                poiRemovals.add(item)
            }
        }
    }
    val trafficRequests = ArrayList<TrafficItem>()
    val trafficRemovals = ArrayList<TrafficItem>()
    val trafficResults = ArrayList<TrafficRecord>()
    val trafficTemp = MeshCacheStore.memoryCache.trafficEntries
    if (trafficTemp != null) {
        val items = trafficTemp.drain()
        trafficTemp.reset()
        val levelGroup = MapSession.levelGroup
        // The traffic builder takes only the level group's bounds and no scale; each entry's color
        // is passed to build.
        val builder3 = CachedMeshBuilder(levelGroup?.bounds ?: MBR(IntPoint(), IntPoint()))
        for (x in items) {
            val status = x.kind
            if (status == 1) {
                if (!MapStorage.SyncState.isInvalidMesh(x.data)) {
                    trafficRequests.add(x)
                    continue
                }
                val hash = x.md5 ?: x.data?.let { Base64Encoder.encode(it) } ?: ""
                val mesh = builder3.build(x.bounds, x.data, x.color, null)
                val bounds = mesh.bounds
                val boxed = if (bounds != null) {
                    BoundsRecord(IntPointRecord(bounds.min.x, bounds.min.y), IntPointRecord(bounds.max.x, bounds.max.y))
                } else {
                    null
                }
                val objects = RealmList<ObjectRecord>()
                for (b3 in mesh.linkItems) {
                    // Packs the link's int fields into a native-order byte array
                    val indices = intArrayOf(b3.type, b3.startIndex, b3.endIndex, b3.startOffset, b3.endOffset)
                    // Five ints at four bytes each need exactly 20 bytes; for example type, start,
                    // end and both offsets fill bytes 0 to 19 in that order.
                    val buffer = ByteBuffer.allocate(20)
                    // Native byte order means the blob can only be read back correctly on a
                    // platform with the same endianness.
                    buffer.order(ByteOrder.nativeOrder())
                    // The int view writes through to the same backing array, so array() below
                    // returns the packed values.
                    buffer.asIntBuffer().put(indices)
                    objects.add(ObjectRecord(b3.linkId, b3.nodeId, buffer.array()))
                }
                trafficResults.add(TrafficRecord(x.id, x.version, hash, boxed, objects, mesh.extraData))
            } else if (status == 2) {
                trafficRemovals.add(x)
            }
        }
    }
    // Parking requests, removals and results come already built from the target state and are
    // simply merged into the same transaction and callback.
    val (parkingRequests, parkingRemovals, parkingResults) = MapStorage.SyncState.allReferencedIds(target)
    // These id lists are computed on the calling coroutine before the launch; a null list means no
    // delete is run for that table.
    val cachedFileIds = MapStorage.SyncState.collectWeekEventIds(target, target.cachedFileIds)
    val textKoIds = MapStorage.SyncState.collectWeekEventIds(target, target.textKoIds)
    val textEnIds = MapStorage.SyncState.collectWeekEventIds(target, target.textEnIds)
    val trafficIds = MapStorage.SyncState.collectWeekEventIds(target, target.trafficIds)
    val otherIds = MapStorage.SyncState.collectWeekEventIds(target, target.otherIds)
    val geoRemovalCount = geoRemovals.size
    val removalLists = arrayListOf<ArrayList<*>>(
        ArrayList(geoRemovals), ArrayList(textRemovals), ArrayList(poiRemovals),
        ArrayList(trafficRemovals), ArrayList(parkingRemovals)
    )
    // The launched job is not awaited, so the callback below usually runs before the Realm write
    // has finished.
    launch(AppDispatchers.getDispatcher()) {
        try {
            MapStorage.realm?.executeTransaction { rt ->
                rt.insertOrUpdate(geoResults)
                rt.insertOrUpdate(textResults)
                rt.insertOrUpdate(poiResults)
                rt.insertOrUpdate(trafficResults)
                rt.insertOrUpdate(parkingResults)
                for (y in geoRemovals) {
                    // A removal whose id is not stored is skipped; a found record only has its
                    // version set to the entry's version.
                    val item3 = rt.where(GeometryRecord::class.java).equalTo("id", y.id).findFirst() ?: continue
                    item3.setVersion(y.version)
                }
                geoRemovals.clear()
                // Text removals go to the Korean or English table, following the same language
                // choice used when the records were built.
                when (MapSession.languageType) {
                    KNLanguageType.KNLanguageType_KOREAN -> {
                        for (y in textRemovals) {
                            val item3 = rt.where(TextKoRecord::class.java).equalTo("id", y.id).findFirst() ?: continue
                            item3.setVersion(y.version)
                        }
                    }
                    else -> {
                        for (y in textRemovals) {
                            val item3 = rt.where(TextEnRecord::class.java).equalTo("id", y.id).findFirst() ?: continue
                            item3.setVersion(y.version)
                        }
                    }
                }
                textRemovals.clear()
                for (y in poiRemovals) {
                    val item3 = rt.where(PoiIconRecord::class.java).equalTo("id", y.id).findFirst() ?: continue
                    item3.setVersion(y.version)
                }
                poiRemovals.clear()
                for (y in trafficRemovals) {
                    val item3 = rt.where(TrafficRecord::class.java).equalTo("id", y.id).findFirst() ?: continue
                    item3.setVersion(y.version)
                }
                trafficRemovals.clear()
                for (y in parkingRemovals) {
                    val item3 = rt.where(ParkingRecord::class.java).equalTo("id", y.id).findFirst() ?: continue
                    item3.setVersion(y.version)
                }
                parkingRemovals.clear()
                if (cachedFileIds != null) {
                    // Each delete removes every row whose id is in the list; an empty list deletes
                    // nothing.
                    rt.where(CachedFile::class.java).`in`("id", cachedFileIds).findAll().deleteAllFromRealm()
                }
                if (textKoIds != null) {
                    rt.where(TextKoModel::class.java).`in`("id", textKoIds).findAll().deleteAllFromRealm()
                }
                if (textEnIds != null) {
                    rt.where(TextEnModel::class.java).`in`("id", textEnIds).findAll().deleteAllFromRealm()
                }
                if (trafficIds != null) {
                    rt.where(TrafficModel::class.java).`in`("id", trafficIds).findAll().deleteAllFromRealm()
                }
                if (otherIds != null) {
                    rt.where(ParkingModel::class.java).`in`("id", otherIds).findAll().deleteAllFromRealm()
                }
            }
            // Once the running count passes writeLimit, the Realm is closed and reopened and the
            // count starts again from zero.
            target.writeCount += geoResults.size + geoRemovalCount
            if (target.writeCount > target.writeLimit) {
                MapStorage.realm?.close()
                MapStorage.realm = MapStorage.openRealm("map.realm")
                target.writeCount = 0
            }
        } catch (e: RuntimeException) {
            // Any runtime failure in the transaction drops the whole batch and reopens the Realm,
            // so later syncs still find an open instance.
            MapStorage.realm?.close()
            MapStorage.realm = MapStorage.openRealm("map.realm")
        }
    }
    // The removal lists passed here are copies taken before the launched transaction.
    callback.invoke(
        arrayListOf<ArrayList<*>>(
            arrayListOf<ArrayList<*>>(geoRequests, textRequests, poiRequests, trafficRequests, parkingRequests),
            removalLists
        )
    )
}

/**
 * Keeps only TextMeshLayer entries, giving each one a TextLayerRecord with its id, converted text
 * objects and visibility; other layer types are skipped.
 */
private fun toTextLayerRecords(layers: Iterable<*>): RealmList<TextLayerRecord> {
    val layerList = RealmList<TextLayerRecord>()
    for (layer in layers) {
        val text = layer as? TextMeshLayer ?: continue
        layerList.add(TextLayerRecord(text.id, toTextRecords(text.objects), text.visible))
    }
    return layerList
}

/**
 * Returns null when the layer has no object list, and an empty list when it has objects but none
 * of them are MapText.
 */
private fun toTextRecords(objects: Iterable<*>?): RealmList<TextRecord>? {
    val result = objects ?: return null
    val realmList = RealmList<TextRecord>()
    for (x in result) {
        if (x !is MapText) continue
        val position = x.position
        // The position is stored as an 8-byte blob of two floats, x then y.
        val bytes = FloatBytes.toByteArray(floatArrayOf(position.x, position.y))
        // Names are copied into a new RealmList, and a null names list stays null.
        val names = x.names?.let {
            val nameList = RealmList<String>()
            nameList.addAll(it)
            nameList
        }
        // -1 and 0 mark absent values
        val referenceId = if (x.referenceId == -1L) null else x.referenceId
        // For example, a referenceId of 42 is stored as is while -1 becomes null, and a rotation
        // of 0.0f becomes null, so an unrotated label reads back as having no rotation.
        val rotation = if (x.rotation == 0.0f) null else x.rotation
        realmList.add(TextRecord(bytes, names, referenceId, rotation))
    }
    return realmList
}
