/*
 * POIs around the route as the POI server returns them: a place with its position (x, y in the
 * map's integer coordinates), names, addresses, distance, fuel prices, charger connectors and
 * parking lot. KNPoiDetailInfo is the same place as the POI detail request returns it.
 */
package com.brisavik.knsdk.api.objects

import com.brisavik.knsdk.common.objects.KNPOI
import com.brisavik.knsdk.common.util.IntPoint
import org.json.JSONObject

open class KNPoiAroundData(
    val poiId: String,
    val name: String?,
    val x: Int,
    val y: Int,
    var distance: Int = 0,
    val addr: String? = null,
    val rnaddr: String? = null,
    val tel: String? = null,
    val fullCCodeList: List<Int>? = null,
    val oilPrice: KNPoiAroundDataOilPrice? = null,
    val placeType: KNPoiPlaceType? = null,
    val parkingLot: KNPoiParkingLot? = null
) {
    /** The place as a route goal or via point, at its position, with the road-name address first. */
    fun toKNPOI(): KNPOI = KNPOI(name ?: "", IntPoint(x, y), if (!rnaddr.isNullOrEmpty()) rnaddr else addr)
}

/** Prices in won by fuel (0 when not sold), the brand's pole id, and the self-service and wash flags. */
data class KNPoiAroundDataOilPrice(
    val poleId: String?,
    val priceG: Int = 0,
    val priceP: Int = 0,
    val priceD: Int = 0,
    val priceL: Int = 0,
    val self: Boolean? = null,
    val carWash: Boolean? = null
)

/** A charging place: its connectors and whether it charges fast. */
data class KNPoiPlaceType(val chargerConnector: List<KNPoiChargerConnector>?, val fastCharger: Boolean = false) {
    fun isFastCharger(): Boolean = fastCharger
}

/** One connector: its plug type and its status ("canNot", "unused", "used"). */
data class KNPoiChargerConnector(val type: String?, val status: String?)

/** A parking lot: its charges, its reservation page and the app that opens it. */
data class KNPoiParkingLot(val chargeList: List<KNPoiParkingCharge>?, val parkingLotUrl: String? = null, val launchScheme: String? = null)

data class KNPoiParkingCharge(val name: String?, val value: Int)

class KNPoiDetailInfo(
    poiId: String, name: String?, x: Int, y: Int, addr: String? = null, rnaddr: String? = null,
    oilPrice: KNPoiAroundDataOilPrice? = null, placeType: KNPoiPlaceType? = null
) : KNPoiAroundData(poiId, name, x, y, -1, addr, rnaddr, null, null, oilPrice, placeType)

/** The POI detail answer: one entry a requested id, each with its info when the server knows it. */
class KNPoiDetailResult(val detailList: List<Detail>?) {
    class Detail(val info: KNPoiDetailInfo?)

    companion object {
        /** Reads the server's answer: {"detailList": [{"info": {poiId, name, x, y, addr, rnaddr, oilPrice, placeType} or null}]}. */
        fun fromJson(text: String): KNPoiDetailResult {
            val list = JSONObject(text).optJSONArray("detailList") ?: return KNPoiDetailResult(null)
            return KNPoiDetailResult((0 until list.length()).map { i ->
                Detail(list.optJSONObject(i)?.optJSONObject("info")?.let { o ->
                    KNPoiDetailInfo(
                        o.getString("poiId"), o.optString("name").ifEmpty { null }, o.optInt("x"), o.optInt("y"),
                        o.optString("addr").ifEmpty { null }, o.optString("rnaddr").ifEmpty { null },
                        o.optJSONObject("oilPrice")?.let { p ->
                            KNPoiAroundDataOilPrice(p.optString("poleId").ifEmpty { null }, p.optInt("priceG"), p.optInt("priceP"), p.optInt("priceD"), p.optInt("priceL"))
                        },
                        o.optJSONObject("placeType")?.let { t ->
                            val connectors = t.optJSONArray("chargerConnector")
                            KNPoiPlaceType(connectors?.let { c ->
                                (0 until c.length()).map { KNPoiChargerConnector(c.getJSONObject(it).optString("type"), c.getJSONObject(it).optString("status")) }
                            }, t.optBoolean("fastCharger"))
                        }
                    )
                })
            })
        }
    }
}
