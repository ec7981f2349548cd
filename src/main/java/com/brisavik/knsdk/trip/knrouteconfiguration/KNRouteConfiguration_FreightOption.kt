/*
 * Stores truck-specific avoidance settings and writes them as bool, int, bool, int, the same order
 * deSerialize reads back.
 */
package com.brisavik.knsdk.trip.knrouteconfiguration

import com.brisavik.knsdk.KNFreightCarType
import com.brisavik.knsdk.actor.ByteReader
import com.brisavik.knsdk.actor.ByteWriter
import com.brisavik.knsdk.common.category.toBoolean
import com.brisavik.knsdk.common.protocol.KNSerializable

/**
 * 화물차 경로 설정
 *
 * @property avoidUTurn U턴 회피 여부
 */
class KNRouteConfiguration_FreightOption(
    var avoidUTurn: Boolean = false,
    var avoidLaneCnt: Int = 0,
    var avoidWaterProtection: Boolean = false,
    var avoidCityRestriction: KNFreightCarType = KNFreightCarType.KNFreightCarType_NotFreight
) : KNSerializable {

    override fun deSerialize(aBr: ByteReader): Boolean {
        avoidUTurn = toBoolean(aBr.readByte())
        avoidLaneCnt = aBr.readInt()
        avoidWaterProtection = toBoolean(aBr.readByte())
        // The city restriction code is a full int here, unlike the byte-sized codes in
        // KNRouteConfiguration; unknown values become NotFreight.
        val cityRestrictionValue = aBr.readInt()
        avoidCityRestriction = KNFreightCarType.values().find { it.value == cityRestrictionValue }
            ?: KNFreightCarType.KNFreightCarType_NotFreight
        return true
    }

    /**
     * The field order here must match deSerialize exactly, since no tags or lengths separate the
     * fields.
     */
    override fun serialize(aBw: ByteWriter) {
        aBw.writeBoolean(avoidUTurn)
        aBw.writeInt(avoidLaneCnt)
        aBw.writeBoolean(avoidWaterProtection)
        aBw.writeInt(avoidCityRestriction.value)
    }
}
