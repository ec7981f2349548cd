package com.brisavik.knsdk.listener

import com.brisavik.knsdk.common.util.FloatPoint

/** Hears what a touch of the map hit among the POIs: one POI (id, names, position), or none. */
interface KNMapPoiClickListener {
    fun onPoiSelected(poiId: Long, poiName: Array<String>?, coordinate: FloatPoint)

    fun onMissClick()
}
