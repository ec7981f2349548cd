/*
 * Helpers for around-POI data: a gas-station brand icon chosen from the pole id, and a hash key
 * built from the POI id and its coordinates.
 */
package com.brisavik.knsdk.livedata

import androidx.annotation.DrawableRes
import com.brisavik.knsdk.R
import com.brisavik.knsdk.api.objects.KNPoiAroundData
import com.brisavik.knsdk.api.objects.KNPoiAroundDataOilPrice
import com.brisavik.knsdk.common.util.IntPoint

/**
 * Unknown pole ids return null, meaning no brand icon.
 */
@DrawableRes
internal fun KNPoiAroundDataOilPrice.getOilPriceIconRes(): Int? = when (poleId) {
    "SKE" -> R.drawable.kn_navi_view_component_map_view_gas_1
    "GSC" -> R.drawable.kn_navi_view_component_map_view_gas_2
    "HDO" -> R.drawable.kn_navi_view_component_map_view_gas_3
    "SOL" -> R.drawable.kn_navi_view_component_map_view_gas_4
    "E1G" -> R.drawable.kn_navi_view_component_map_view_gas_5
    "RTO" -> R.drawable.kn_navi_view_component_map_view_gas_7
    else -> null
}

/**
 * The same POI id and coordinates always give the same key, although different POIs can still
 * collide on the hash.
 */
@Suppress("DEPRECATION")
internal fun KNPoiAroundData.getPoiKeyHash(): Int = "${poiId}_${IntPoint(x, y)}".intern().hashCode()

/** The same helpers called as PoiIconHelper.xxx(value). */
internal object PoiIconHelper {
    @DrawableRes
    fun getOilPriceIconRes(price: KNPoiAroundDataOilPrice): Int? = price.getOilPriceIconRes()
    fun getPoiKeyHash(data: KNPoiAroundData): Int = data.getPoiKeyHash()
}
