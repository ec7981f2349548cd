/*
 * Carries vehicle and route preferences and converts them to and from a fixed binary layout
 * through ByteReader and ByteWriter. serialize and deSerialize walk the fields in the same order:
 * four single-byte codes, then four ints, then the nested options. Each optional nested option is
 * preceded by a presence flag, while the autonomous-driving option is always written. Any change
 * to the field order in one method must be mirrored in the other.
 */
package com.brisavik.knsdk.trip.knrouteconfiguration

import com.brisavik.knsdk.KNCarFuel
import com.brisavik.knsdk.KNCarType
import com.brisavik.knsdk.KNCarUsage
import com.brisavik.knsdk.actor.ByteReader
import com.brisavik.knsdk.actor.ByteWriter
import com.brisavik.knsdk.common.category.toBoolean
import com.brisavik.knsdk.common.protocol.KNSerializable

/**
 * 경로 설정
 *
 * 차량 정보와 화물차, 자율주행, 선호 경로 옵션을 가진다.
 */
class KNRouteConfiguration(
    var carType: KNCarType = KNCarType.KNCarType_1,
    var fuel: KNCarFuel = KNCarFuel.KNCarFuel_Gasoline,
    var useHipass: Boolean = false,
    var usage: KNCarUsage = KNCarUsage.KNCarUsage_Default,
    var carWidth: Int = -1,
    var carHeight: Int = -1,
    var carLength: Int = -1,
    var carWeight: Int = -1,
    var freightOption: KNRouteConfiguration_FreightOption? = null,
    var autonomousDrivingOption: KNRouteConfiguration_AutonomousDrivingOption = KNRouteConfiguration_AutonomousDrivingOption(),
    var preferredRouteOption: KNRouteConfiguration_PreferredRouteOption? = null
) : KNSerializable {

    override fun deSerialize(aBr: ByteReader): Boolean {
        val carTypeValue = aBr.readByte()
        // Unknown codes fall back to the constructor defaults rather than failing the read.
        carType = KNCarType.values().find { it.value == carTypeValue.toInt() } ?: KNCarType.KNCarType_1
        val fuelValue = aBr.readByte()
        fuel = KNCarFuel.values().find { it.value == fuelValue.toInt() } ?: KNCarFuel.KNCarFuel_Gasoline
        useHipass = toBoolean(aBr.readByte())
        val usageValue = aBr.readByte()
        usage = KNCarUsage.values().find { it.value == usageValue.toInt() }
            ?: KNCarUsage.KNCarUsage_Default
        // -1 is the constructor default for the dimensions and the weight, and it is written and
        // read back unchanged.
        carWidth = aBr.readInt()
        carHeight = aBr.readInt()
        carLength = aBr.readInt()
        carWeight = aBr.readInt()
        // When the flag is false, freightOption keeps whatever value it already held.
        if (toBoolean(aBr.readByte())) {
            freightOption = KNRouteConfiguration_FreightOption().apply { deSerialize(aBr) }
        }
        autonomousDrivingOption = KNRouteConfiguration_AutonomousDrivingOption().apply { deSerialize(aBr) }
        if (toBoolean(aBr.readByte())) {
            preferredRouteOption = KNRouteConfiguration_PreferredRouteOption().apply { deSerialize(aBr) }
        }
        return true
    }

    override fun serialize(aBw: ByteWriter) {
        // Codes are narrowed to one byte, so values above 127 wrap (200 becomes -56); a code must
        // fit in a byte to match on read.
        aBw.stream.write(carType.value.toByte().toInt())
        aBw.stream.write(fuel.value.toByte().toInt())
        aBw.writeBoolean(useHipass)
        aBw.stream.write(usage.value.toByte().toInt())
        aBw.writeInt(carWidth)
        aBw.writeInt(carHeight)
        aBw.writeInt(carLength)
        aBw.writeInt(carWeight)
        if (freightOption != null) {
            aBw.writeBoolean(true)
            freightOption?.serialize(aBw)
        } else {
            aBw.writeBoolean(false)
        }
        autonomousDrivingOption.serialize(aBw)
        if (preferredRouteOption != null) {
            aBw.writeBoolean(true)
            preferredRouteOption?.serialize(aBw)
        } else {
            aBw.writeBoolean(false)
        }
    }
}
