package com.brisavik.knsdk.route

import com.brisavik.knsdk.common.util.IntPoint

/** An item around a route (type 0 an oil station, 1 a CCTV) as the route data gives it. */
class AroundInfoData(private val id: String, private val type: Short, private val position: IntPoint) {
    fun infoId(): String = id
    fun typeCode(): Short = type
    fun pos(): IntPoint = position
}
