/*
 * Holds a predefined route option code string and an optional extra string, serialized as two
 * strings in that order.
 */
package com.brisavik.knsdk.trip.knrouteconfiguration

import com.brisavik.knsdk.KNPredefinedOptionType
import com.brisavik.knsdk.actor.ByteReader
import com.brisavik.knsdk.actor.ByteWriter
import com.brisavik.knsdk.common.protocol.KNSerializable

/**
 * 선호 경로 설정
 */
class KNRouteConfiguration_PreferredRouteOption(
    var predefinedOptionType: KNPredefinedOptionType = KNPredefinedOptionType.KNPredefinedOptionType_Unspecified,
    var predefinedOptionExtra: String? = null
) : KNSerializable {

    override fun deSerialize(aBr: ByteReader): Boolean {
        // Each string is read as an int length followed by readString of that length. An unmatched
        // code becomes IncludeKnownLink, not the constructor default Unspecified.
        val optionTypeValue = aBr.readString(aBr.readInt())
        predefinedOptionType = KNPredefinedOptionType.values().find { it.value == optionTypeValue }
            ?: KNPredefinedOptionType.KNPredefinedOptionType_IncludeKnownLink
        predefinedOptionExtra = aBr.readString(aBr.readInt())
        return true
    }

    override fun serialize(aBw: ByteWriter) {
        aBw.writeString(predefinedOptionType.value)
        aBw.writeString(predefinedOptionExtra)
    }
}
