/*
 * Loads map styles from the local Realm store into MapDownloadCache and reports the outcome
 * through a callback. Each load looks up a GeoStyleData record and a TextStyleData record by id.
 * It builds a MapStyle only when both records carry the expected version, and it always returns
 * version/md5 maps describing what it found. The suspend loaders read on the BG dispatcher and
 * return early when the cache is already filled. Otherwise they pass the found data to a verify
 * step on IO, run a finish step on BG, and build the final error from what the cache holds.
 * loadStyles and resetStyles are the non-suspending entry points.
 */
package com.brisavik.knsdk.display

import com.brisavik.knsdk.KNLanguageType
import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.common.objects.errorWithCode
import com.brisavik.knsdk.converter.StyleConverter
import com.brisavik.knsdk.core.DataPath
import com.brisavik.knsdk.coroutine.AppDispatchers
import com.brisavik.knsdk.entity.GeoStyleData
import com.brisavik.knsdk.entity.StyleItem
import com.brisavik.knsdk.entity.TextStyleData
import com.brisavik.knsdk.listeners.MeshErrorListener
import com.brisavik.knsdk.styleinfo.BoundsInfo
import com.brisavik.knsdk.session.MapDownloadCache
import com.brisavik.knsdk.session.MapSession
import com.brisavik.knsdk.style.BackgroundStyle
import com.brisavik.knsdk.style.MapStyle
import com.brisavik.knsdk.style.TextStyleSet
import io.realm.Realm
import io.realm.RealmList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Keeps no state of its own: every loaded style is written to MapDownloadCache, and the checks
 * read it back from there.
 */
internal class StyleLoader : MeshErrorListener {

    /**
     * Uses the geo record with id 10000 and the given text id; on a version match the result
     * replaces MapDownloadCache.driveStyle.
     */
    private fun loadPrimaryStyle(primaryId: Int): Pair<Map<String, Any?>, Map<String, Any?>> {
        return loadDriveLikeStyle(10000, primaryId) { style ->
            MapDownloadCache.driveStyle = style
        }
    }

    /**
     * Same as loadPrimaryStyle but with the geo record with id 10001, filling
     * MapDownloadCache.searchStyle.
     */
    private fun loadQuaternaryStyle(quaternaryId: Int): Pair<Map<String, Any?>, Map<String, Any?>> {
        return loadDriveLikeStyle(10001, quaternaryId) { style ->
            MapDownloadCache.searchStyle = style
        }
    }

    /**
     * Reads the geo and text records that share id 12000 and checks both against
     * MapSession.parkingStyleVersion instead of styleVersion. The returned map describes only the
     * geo record. parkingStyle is assigned only when isExtraStylesEnabled is true and both
     * versions match; otherwise the cache entry is left as it was.
     */
    private fun loadStyleInfo(): Map<String, Any?> {
        // With no realm both records are null, so the result is version 0 with an empty md5.
        val realm = MapStorage.getRealm()
        val infoId = 12000
        val geoStyle = realm?.let { r -> r.where(GeoStyleData::class.java).equalTo("id", infoId).findFirst() }
        val textStyle = realm?.let { r -> r.where(TextStyleData::class.java).equalTo("id", infoId).findFirst() }
        val bgOk = geoStyle != null && geoStyle.version() == MapSession.parkingStyleVersion
        val searchOk = textStyle != null && textStyle.version() == MapSession.parkingStyleVersion
        val infoMap = md5OnlyMap(geoStyle?.version() ?: 0, geoStyle?.md5() ?: "")
        if (!MapSession.isExtraStylesEnabled || !bgOk || !searchOk) return infoMap
        // bgOk and searchOk are true only for non-null records, so both are present at this point.
        MapDownloadCache.parkingStyle = MapStyle(backgroundStyleOf(geoStyle!!), textStyleSetOf(textStyle!!))
        return infoMap
    }

    /**
     * Same pattern with the geo record with id 10002, filling MapDownloadCache.extraDriveStyle.
     */
    private fun loadSecondaryStyle(secondaryId: Int): Pair<Map<String, Any?>, Map<String, Any?>> {
        return loadDriveLikeStyle(10002, secondaryId) { style ->
            MapDownloadCache.extraDriveStyle = style
        }
    }

    /**
     * Same pattern with the geo record with id 10003, filling MapDownloadCache.extraSearchStyle.
     */
    private fun loadTertiaryStyle(tertiaryId: Int): Pair<Map<String, Any?>, Map<String, Any?>> {
        return loadDriveLikeStyle(10003, tertiaryId) { style ->
            MapDownloadCache.extraSearchStyle = style
        }
    }

    /**
     * Shared body of the four drive-like loaders. Being inline, assign writes straight to the
     * cache field chosen by the caller. Both version/md5 maps are returned whether or not the
     * style was applied. Example: the geo record matches styleVersion but the text record is
     * missing; the result is ({version=v, md5=m}, {version=0, md5=""}) and assign is never called.
     */
    private inline fun loadDriveLikeStyle(
        geoStyleId: Int,
        textStyleId: Int,
        assign: (MapStyle) -> Unit
    ): Pair<Map<String, Any?>, Map<String, Any?>> {
        val realm = MapStorage.getRealm()
        val geoStyle = realm?.let { r -> r.where(GeoStyleData::class.java).equalTo("id", geoStyleId).findFirst() }
        val textStyle = realm?.let { r -> r.where(TextStyleData::class.java).equalTo("id", textStyleId).findFirst() }
        val textOk = textStyle != null && textStyle.version() == MapSession.styleVersion
        val md5Info = md5OnlyMap(geoStyle?.version() ?: 0, geoStyle?.md5() ?: "")
        val textStyleMd5Info = md5OnlyMap(textStyle?.version() ?: 0, textStyle?.md5() ?: "")
        // The style is applied only when both records match the current style version
        if (geoStyle == null || geoStyle.version() != MapSession.styleVersion || textStyle == null || !textOk) {
            return Pair(md5Info, textStyleMd5Info)
        }
        // Both records are non-null here, so the earlier cached value is replaced only when a
        // complete style can be built.
        assign(MapStyle(backgroundStyleOf(geoStyle), textStyleSetOf(textStyle)))
        return Pair(md5Info, textStyleMd5Info)
    }

    /**
     * Builds day and night background colours plus a key to BoundsInfo map in source order. For a
     * record with no items, styleMap stays null rather than empty. Either colour is null when the
     * record has no value for it.
     */
    private fun backgroundStyleOf(stylerGeoData: GeoStyleData): BackgroundStyle {
        val dayColor = stylerGeoData.backgroundColorDay()?.toFloatArray()
        val nightColor = stylerGeoData.backgroundColorNight()?.toFloatArray()
        val items = stylerGeoData.styleItems()
        var styleMap: LinkedHashMap<Int, BoundsInfo>? = null
        if (items != null && !items.isEmpty()) {
            styleMap = LinkedHashMap()
            for (item in items) {
                // If every item fails to convert, the map is empty but non-null. A repeated key
                // keeps the value converted last.
                try {
                    styleMap[item.key()] = StyleConverter.convert(item.value())
                } catch (e: Exception) {
                    // items that fail to convert are left out
                }
            }
        }
        return BackgroundStyle(dayColor, nightColor, styleMap)
    }

    /**
     * Same item conversion as backgroundStyleOf, without colours.
     */
    private fun textStyleSetOf(stylerTextData: TextStyleData): TextStyleSet {
        val items = stylerTextData.styleItems()
        var styleMap: LinkedHashMap<Int, BoundsInfo>? = null
        if (items != null && !items.isEmpty()) {
            styleMap = LinkedHashMap()
            for (item in items) {
                try {
                    styleMap[item.key()] = StyleConverter.convert(item.value())
                } catch (e: Exception) {
                    // items that fail to convert are left out
                }
            }
        }
        return TextStyleSet(styleMap)
    }

    /**
     * Version/md5 description of one record, passed on to the verify step.
     */
    private fun md5OnlyMap(version: Int, md5: String): Map<String, Any?> = mapOf(
        "version" to version,
        "md5" to md5
    )

    /**
     * For each style that is missing, fetches its text style file and writes it to the map store
     * (storeTextStyle); the parking style has no file of its own here.
     */
    private fun verifyStyles(
        mainStyleOk: Boolean, textStyleOk: Boolean, parkingStyleOk: Boolean,
        defaultPrimary: Map<String, Any?>?, defaultExtra: Map<String, Any?>?, defaultPath: String, defaultId: Int,
        mapPrimary: Map<String, Any?>?, mapExtra: Map<String, Any?>?, mapStylePath: String, mapStyleId: Int,
        parkingInfo: Map<String, Any?>?
    ) {
        if (!mainStyleOk) storeTextStyle(defaultExtra, defaultPath, defaultId)
        if (!textStyleOk) storeTextStyle(mapExtra, mapStylePath, mapStyleId)
    }

    /** Loads the styles that were missing again, from the records verifyStyles wrote. */
    private fun finishStyleLoad(mainStyleOk: Boolean, defaultId: Int, textStyleOk: Boolean, mapStyleId: Int,
                                parkingStyleOk: Boolean) {
        if (!mainStyleOk) loadPrimaryStyle(defaultId)
        if (!textStyleOk) loadQuaternaryStyle(mapStyleId)
        if (!parkingStyleOk) loadStyleInfo()
    }

    /** verifyStyles, then the same for the extra drive and extra search styles. */
    private fun verifyExtraStyles(
        mainStyleOk: Boolean, textStyleOk: Boolean, parkingStyleOk: Boolean, mainExtraStyleOk: Boolean,
        textExtraStyleOk: Boolean,
        defaultPrimary: Map<String, Any?>?, defaultExtra: Map<String, Any?>?, defaultPath: String, defaultId: Int,
        mapPrimary: Map<String, Any?>?, mapExtra: Map<String, Any?>?, mapStylePath: String, mapStyleId: Int,
        parkingInfo: Map<String, Any?>?,
        extraDefaultPrimary: Map<String, Any?>?, extraDefaultText: Map<String, Any?>?, extraDefaultPath: String,
        extraDefaultId: Int,
        extraMapPrimary: Map<String, Any?>?, extraMapText: Map<String, Any?>?, extraMapPath: String, extraMapId: Int
    ) {
        verifyStyles(mainStyleOk, textStyleOk, parkingStyleOk, defaultPrimary, defaultExtra, defaultPath, defaultId,
            mapPrimary, mapExtra, mapStylePath, mapStyleId, parkingInfo)
        if (!mainExtraStyleOk) storeTextStyle(extraDefaultText, extraDefaultPath, extraDefaultId)
        if (!textExtraStyleOk) storeTextStyle(extraMapText, extraMapPath, extraMapId)
    }

    /** finishStyleLoad, then the extra drive and extra search styles that were missing. */
    private fun finishExtraStyles(
        mainStyleOk: Boolean, defaultId: Int, textStyleOk: Boolean, mapStyleId: Int, parkingStyleOk: Boolean,
        mainExtraStyleOk: Boolean, extraDefaultId: Int, textExtraStyleOk: Boolean, extraMapId: Int
    ) {
        finishStyleLoad(mainStyleOk, defaultId, textStyleOk, mapStyleId, parkingStyleOk)
        if (!mainExtraStyleOk) loadSecondaryStyle(extraDefaultId)
        if (!textExtraStyleOk) loadTertiaryStyle(extraMapId)
    }

    /**
     * Unless the found text record (its version/md5 map) is at the current style version, fetches
     * the text style file at path from the map server (a JSON object of style items by key) and
     * writes it to the map store as text record id, at the current style version. A failed fetch
     * leaves the record as it was.
     */
    private fun storeTextStyle(found: Map<String, Any?>?, path: String, id: Int) {
        if (found?.get("version") == MapSession.styleVersion) return
        val url = (KNSDK.configuration?.mapServerUrl ?: "").trimEnd('/') + "/" + path
        val response = MeshCacheStore.loadMeshFromPath(0, DataPath(url), null)
        val styles = JSONObject(String(response.data ?: return))
        val realm = Realm.getInstance(MapStorage.getRealm()?.configuration ?: return)
        realm.executeTransaction { r ->
            r.copyToRealmOrUpdate(TextStyleData().apply {
                this.id = id
                version = MapSession.styleVersion
                md5 = response.md5
                items = RealmList<StyleItem>().apply {
                    for (key in styles.keys()) {
                        add(StyleItem().apply {
                            this.key = key.toInt()
                            value = styles.getJSONObject(key).toString()
                        })
                    }
                }
            })
        }
        realm.close()
    }

    /**
     * Needs MapStorage.getRealm() to be non-null; otherwise it reports C000 and changes nothing.
     * The text style ids and paths depend on languageType: Korean uses 11001 and 11003, any other
     * language uses 11002 and 11004. On completion the callback receives null, or C502 with a
     * reason.
     */
    suspend fun loadStylesSuspend(callback: ((KNError?) -> Unit)?) {
        if (MapStorage.getRealm() == null) {
            callback?.invoke(errorWithCode("C000", "Loader is not initialized yet"))
            return
        }
        val lang = MapSession.languageType
        val defaultStyle = if (lang == KNLanguageType.KNLanguageType_KOREAN)
            MapStorage.StyleFile(11001, "text/ko/text_default.style")
        else
            MapStorage.StyleFile(11002, "text/en/text_default.style")
        val mapStyle = if (lang == KNLanguageType.KNLanguageType_KOREAN)
            MapStorage.StyleFile(11003, "text/ko/text_search.style")
        else
            MapStorage.StyleFile(11004, "text/en/text_search.style")
        val defaultId = defaultStyle.id
        val defaultPath = defaultStyle.path
        val mapStyleId = mapStyle.id
        val mapStylePath = mapStyle.path

        // Filled inside the BG block and read after it; withContext resumes only after the block
        // has finished, so the values are set by then.
        var defaultPrimary: Map<String, Any?>? = null
        var defaultExtra: Map<String, Any?>? = null
        var mapPrimary: Map<String, Any?>? = null
        var mapExtra: Map<String, Any?>? = null
        var parkingInfo: Map<String, Any?>? = null
        // Loads in a fixed order: drive, then search, then the parking info.
        withContext(AppDispatchers.getDispatcher()) {
            run {
                val pair = loadPrimaryStyle(defaultId)
                defaultPrimary = pair.first
                defaultExtra = pair.second
            }
            run {
                val pair = loadQuaternaryStyle(mapStyleId)
                mapPrimary = pair.first
                mapExtra = pair.second
            }
            parkingInfo = loadStyleInfo()
        }

        // These checks read the cache, not the returned maps, so a style cached by an earlier call
        // also counts. Parking matters only when isParkingEnabled is true.
        val mainStyleOk = MapDownloadCache.driveStyle != null
        val textStyleOk = MapDownloadCache.searchStyle != null
        val parkingStyleOk = !MapSession.isParkingEnabled || MapDownloadCache.parkingStyle != null
        // When all styles are present, the verify and finish steps are skipped.
        if (mainStyleOk && textStyleOk && parkingStyleOk) {
            callback?.invoke(null)
            return
        }

        // verifyStyles gets each ok flag together with the found version/md5 maps, path and id of
        // its style. It runs on IO and completes before finishStyleLoad starts on BG.
        withContext(Dispatchers.IO) {
            verifyStyles(
                mainStyleOk, textStyleOk, parkingStyleOk,
                defaultPrimary, defaultExtra, defaultPath, defaultId,
                mapPrimary, mapExtra, mapStylePath, mapStyleId,
                parkingInfo
            )
        }
        withContext(AppDispatchers.getDispatcher()) {
            finishStyleLoad(mainStyleOk, defaultId, textStyleOk, mapStyleId, parkingStyleOk)
        }

        // The cache is checked again after the finish step, so the reported result reflects its
        // final state.
        val mainOk = MapDownloadCache.driveStyle != null
        val textOk = MapDownloadCache.searchStyle != null
        val parkingOk = !MapSession.isParkingEnabled || MapDownloadCache.parkingStyle != null
        // Example: drive missing and search present gives "Drive Style is Null"; both missing
        // gives "style both is Null".
        val driveReason = if (mainOk && textOk) "" else if (!mainOk) "Drive Style is Null" else "Search Style is Null"
        val reason = if (!mainOk && !textOk) {
            "style both is Null"
        } else if (driveReason.isEmpty()) {
            if (parkingStyleOk) "" else "Parking Style is Null"
        } else {
            driveReason
        }
        val err = if (mainOk && textOk && parkingOk) null
        else errorWithCode("C502", "Realm In Style load fail : [$reason]")
        callback?.invoke(err)
    }

    /**
     * Same flow as loadStylesSuspend, plus the extra default (11005/11006) and extra search
     * (11007/11008) text files, which loadSecondaryStyle and loadTertiaryStyle read. Success also
     * requires extraDriveStyle and extraSearchStyle; a failure reports C503 with separate base and
     * extra reasons.
     */
    suspend fun loadExtraStylesSuspend(callback: ((KNError?) -> Unit)?) {
        if (MapStorage.getRealm() == null) {
            callback?.invoke(errorWithCode("C000", "Loader is not initialized yet"))
            return
        }
        val lang = MapSession.languageType
        val defaultStyle = if (lang == KNLanguageType.KNLanguageType_KOREAN)
            MapStorage.StyleFile(11001, "text/ko/text_default.style")
        else
            MapStorage.StyleFile(11002, "text/en/text_default.style")
        val mapStyle = if (lang == KNLanguageType.KNLanguageType_KOREAN)
            MapStorage.StyleFile(11003, "text/ko/text_search.style")
        else
            MapStorage.StyleFile(11004, "text/en/text_search.style")
        val extraDefault = if (lang == KNLanguageType.KNLanguageType_KOREAN)
            MapStorage.StyleFile(11005, "extra/text/ko/text_default.style")
        else
            MapStorage.StyleFile(11006, "extra/text/en/text_default.style")
        val extraMap = if (lang == KNLanguageType.KNLanguageType_KOREAN)
            MapStorage.StyleFile(11007, "extra/text/ko/text_search.style")
        else
            MapStorage.StyleFile(11008, "extra/text/en/text_search.style")
        val defaultId = defaultStyle.id
        val defaultPath = defaultStyle.path
        val mapStyleId = mapStyle.id
        val mapStylePath = mapStyle.path
        val extraDefaultId = extraDefault.id
        val extraDefaultPath = extraDefault.path
        val extraMapId = extraMap.id
        val extraMapPath = extraMap.path

        var defaultPrimary: Map<String, Any?>? = null
        var defaultExtra: Map<String, Any?>? = null
        var mapPrimary: Map<String, Any?>? = null
        var mapExtra: Map<String, Any?>? = null
        var parkingInfo: Map<String, Any?>? = null
        var extraDefaultPrimary: Map<String, Any?>? = null
        var extraDefaultPrimaryExtra: Map<String, Any?>? = null
        var extraMapPrimary: Map<String, Any?>? = null
        var extraMapPrimaryText: Map<String, Any?>? = null
        withContext(AppDispatchers.getDispatcher()) {
            run {
                val pair = loadPrimaryStyle(defaultId)
                defaultPrimary = pair.first
                defaultExtra = pair.second
            }
            run {
                val pair = loadQuaternaryStyle(mapStyleId)
                mapPrimary = pair.first
                mapExtra = pair.second
            }
            parkingInfo = loadStyleInfo()
            // The extra styles are read after the parking info, in the same BG block as the base
            // styles.
            run {
                val pair = loadSecondaryStyle(extraDefaultId)
                extraDefaultPrimary = pair.first
                extraDefaultPrimaryExtra = pair.second
            }
            run {
                val pair = loadTertiaryStyle(extraMapId)
                extraMapPrimary = pair.first
                extraMapPrimaryText = pair.second
            }
        }

        val mainStyleOk = MapDownloadCache.driveStyle != null
        val textStyleOk = MapDownloadCache.searchStyle != null
        val parkingStyleOk = !MapSession.isParkingEnabled || MapDownloadCache.parkingStyle != null
        val mainExtraStyleOk = MapDownloadCache.extraDriveStyle != null
        val textExtraStyleOk = MapDownloadCache.extraSearchStyle != null
        // The early return needs all five styles present, parking counting only when enabled.
        if (mainStyleOk && textStyleOk && parkingStyleOk && mainExtraStyleOk && textExtraStyleOk) {
            callback?.invoke(null)
            return
        }

        // verifyExtraStyles gets the flag and found data for all five styles and completes before
        // finishExtraStyles runs on BG.
        withContext(Dispatchers.IO) {
            verifyExtraStyles(
                mainStyleOk, textStyleOk, parkingStyleOk, mainExtraStyleOk, textExtraStyleOk,
                defaultPrimary, defaultExtra, defaultPath, defaultId,
                mapPrimary, mapExtra, mapStylePath, mapStyleId,
                parkingInfo,
                extraDefaultPrimary, extraDefaultPrimaryExtra, extraDefaultPath, extraDefaultId,
                extraMapPrimary, extraMapPrimaryText, extraMapPath, extraMapId
            )
        }
        withContext(AppDispatchers.getDispatcher()) {
            finishExtraStyles(
                mainStyleOk, defaultId, textStyleOk, mapStyleId,
                parkingStyleOk, mainExtraStyleOk, extraDefaultId,
                textExtraStyleOk, extraMapId
            )
        }

        val mainOk = MapDownloadCache.driveStyle != null
        val textOk = MapDownloadCache.searchStyle != null
        val parkingOk = !MapSession.isParkingEnabled || MapDownloadCache.parkingStyle != null
        val driveReason = if (mainOk && textOk) "" else if (!mainOk) "Drive Style is Null" else "Search Style is Null"
        val reason = if (!mainOk && !textOk) {
            "style both is Null"
        } else if (driveReason.isEmpty()) {
            if (parkingOk) "" else "Parking Style is Null"
        } else {
            driveReason
        }
        val extraDriveOk = MapDownloadCache.extraDriveStyle != null
        val extraSearchOk = MapDownloadCache.extraSearchStyle != null
        // Example: extra drive present and extra search missing gives "Extra Search Style is
        // Null".
        val extraReason = if (!extraDriveOk && !extraSearchOk) {
            "extra style both is Null"
        } else if (!extraDriveOk) {
            "Extra Drive Style is Null"
        } else if (!extraSearchOk) {
            "Extra Search Style is Null"
        } else {
            ""
        }
        // Example: only extraSearchStyle is missing, so the message is "Realm In Extra Style load
        // fail : []Extra:[Extra Search Style is Null]".
        val err = if (mainOk && textOk && parkingOk && extraDriveOk && extraSearchOk) null
        else errorWithCode("C503", "Realm In Extra Style load fail : [$reason]Extra:[$extraReason]")
        callback?.invoke(err)
    }

    /**
     * Returns at once after starting a coroutine through MapStorage.launch with the BG context;
     * the callback runs later from that coroutine.
     */
    override fun loadStyles(callback: ((KNError?) -> Unit)?) {
        MapStorage.launch(AppDispatchers.getDispatcher()) {
            loadStylesSuspend(callback)
        }
    }

    /**
     * Clears all five cached styles inside the same coroutine before reloading, so the
     * early-success check only sees styles that this load restores. Local mode (isLocalMode ==
     * true) also reloads the extra styles. A null configuration takes the base path, and in that
     * case extraDriveStyle and extraSearchStyle stay null.
     */
    override fun resetStyles(callback: ((KNError?) -> Unit)?) {
        MapStorage.launch(AppDispatchers.getDispatcher()) {
            MapDownloadCache.driveStyle = null
            MapDownloadCache.extraDriveStyle = null
            MapDownloadCache.extraSearchStyle = null
            MapDownloadCache.searchStyle = null
            MapDownloadCache.parkingStyle = null
            if (KNSDK.configuration?.isLocalMode == true) loadExtraStylesSuspend(callback)
            else loadStylesSuspend(callback)
        }
    }
}
