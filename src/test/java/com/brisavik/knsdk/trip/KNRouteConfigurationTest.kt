/*
 * Round-trips a KNRouteConfiguration through ByteWriter and ByteReader and checks that the fields
 * come back as set. The reader must consume the fields in the order serialize wrote them.
 */
package com.brisavik.knsdk.trip

import com.brisavik.knsdk.KNCarFuel
import com.brisavik.knsdk.KNPredefinedOptionType
import com.brisavik.knsdk.actor.ByteReader
import com.brisavik.knsdk.actor.ByteWriter
import com.brisavik.knsdk.trip.knrouteconfiguration.KNRouteConfiguration
import com.brisavik.knsdk.trip.knrouteconfiguration.KNRouteConfiguration_PreferredRouteOption
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class KNRouteConfigurationTest {
    @Test
    fun readsBackWhatItWrote() {
        val written = KNRouteConfiguration(fuel = KNCarFuel.KNCarFuel_Diesel, useHipass = true, carHeight = 380,
            preferredRouteOption = KNRouteConfiguration_PreferredRouteOption(KNPredefinedOptionType.entries.last(), "x"))
        val writer = ByteWriter()
        written.serialize(writer)
        // A default-built instance is filled, so any field the reader skips keeps its default and
        // fails the checks below.
        val read = KNRouteConfiguration().apply { deSerialize(ByteReader(writer.toByteArray())) }
        assertEquals(KNCarFuel.KNCarFuel_Diesel, read.fuel)
        assertEquals(true, read.useHipass)
        assertEquals(380, read.carHeight)
        // freightOption was never set, so it must stay null after the round trip.
        assertNull(read.freightOption)
        assertEquals(KNPredefinedOptionType.entries.last(), read.preferredRouteOption?.predefinedOptionType)
        assertEquals("x", read.preferredRouteOption?.predefinedOptionExtra)
    }
}
