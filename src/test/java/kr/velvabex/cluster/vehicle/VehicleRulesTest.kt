/*
 * Plain JUnit tests, with no Robolectric runner, for pure rules: resolveDisplayChargerPowerKw,
 * TeslaVehicleSpecDecoder.decode, inflateZlib and retireIn. Each test feeds fixed inputs and
 * checks the outputs, so the cases below serve as worked examples of each rule.
 */
package kr.velvabex.cluster.vehicle

import java.io.ByteArrayOutputStream
import java.util.zip.Deflater
import kr.velvabex.cluster.core.settings.TeslaCarModel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class VehicleRulesTest {
    @Test
    fun chargerPowerShownFollowsTheDcAndAcRules() {
        val p = TeslaTelemetryProto::resolveDisplayChargerPowerKw
        // With the last flag false, the result is 0 even with 7 kW raw.
        assertEquals(0, p(7.0, 230, 32.0, 1, false, false))
        // 400 V times 250 A is 100 kW.
        assertEquals(100, p(95.0, 400, 250.0, null, true, true)) // DC: V×A beats raw
        assertEquals(95, p(95.0, 400, 1000.0, null, true, true)) // 400 kW is out of range: raw
        // 240 V times 32 A is 7.68 kW, rounded to 8, which is within 1 kW of 7.2.
        assertEquals(8, p(7.2, 240, 32.0, 1, false, true)) // one phase within 1 kW of raw
        // 230 V times 16 A times 3 phases is 11.04 kW, shown as 11.
        assertEquals(11, p(null, 230, 16.0, 3, false, true)) // three phases, no raw
        // 240 V times 16 A is 3.84 kW, about 4, so the raw 7 is kept.
        assertEquals(7, p(7.0, 240, 16.0, 1, false, true)) // estimate 4 is too far from raw
    }

    @Test
    fun vinGivesModelYearFactoryAndTrim() {
        // Surrounding spaces and lower case are accepted.
        val m3 = TeslaVehicleSpecDecoder.decode(" 5yj3e1ea7rf000001 ")
        assertEquals(listOf<Any?>(TeslaCarModel.MODEL_3_HIGHLAND, 2024, "미국 프리몬트"), listOf(m3.carModel, m3.modelYear, m3.factoryLabel))
        val my = TeslaVehicleSpecDecoder.decode("7SAYGDEE5SF000002")
        assertEquals(listOf<Any?>(TeslaCarModel.MODEL_Y_JUNIPER, 2025, "미국 오스틴"), listOf(my.carModel, my.modelYear, my.factoryLabel))
        // A VIN too short to decode falls back to the model code, here y, with no year or factory.
        val fromCode = TeslaVehicleSpecDecoder.decode("SHORTVIN", tmModelCode = "y")
        assertEquals(listOf<Any?>(TeslaCarModel.MODEL_Y, null, null), listOf(fromCode.carModel, fromCode.modelYear, fromCode.factoryLabel))
    }

    @Test
    fun zlibRepliesAreInflatedWithinTheirLimit() {
        fun zlib(data: ByteArray) = Deflater().run {
            setInput(data); finish()
            val out = ByteArrayOutputStream(); val buf = ByteArray(512)
            while (!finished()) out.write(buf, 0, deflate(buf))
            end(); out.toByteArray()
        }
        val small = ByteArray(3000) { (it % 7).toByte() }
        assertArrayEquals(small, TeslaTelemetryProto.inflateZlib(zlib(small)))
        // 3000 bytes inflate within the limit, while 20,000 zero bytes inflate past it and give
        // null.
        assertNull(TeslaTelemetryProto.inflateZlib(zlib(ByteArray(20_000))))
        // Bytes that are not a zlib stream also give null.
        assertNull(TeslaTelemetryProto.inflateZlib(byteArrayOf(1, 2, 3)))
    }

    @Test
    fun retiringTheActiveCarPromotesTheNextLiveOne() {
        val a = SavedVehicle("AAAAAAAAAAAAAAAA1", "A", "VIN_BLE")
        val b = SavedVehicle("BBBBBBBBBBBBBBBB2", "B", "TESSIE", archived = true)
        val c = SavedVehicle("CCCCCCCCCCCCCCCC3", "C", "TESSIE", tessieApiKey = "k")
        val p = VehicleProfile(true, "A", a.vin, VehicleLinkMethod.VIN_BLE, lastBatteryPercent = 50, garage = listOf(a, b, c))
        // The VIN is passed lower-cased, so the match ignores case.
        val (archived, next) = retireIn(p, a.vin.lowercase(), archive = true)
        // B is archived and so skipped; C, the next live car, becomes active.
        assertEquals(c, next)
        // The profile takes on C's VIN, link method and key, and the last battery reading from A
        // is cleared.
        assertEquals(listOf<Any?>(c.vin, VehicleLinkMethod.TESSIE, "k", null), listOf(archived.vin, archived.linkMethod, archived.tessieApiKey, archived.lastBatteryPercent))
        // A stays in the garage, now archived, beside the already archived B.
        assertEquals(listOf(true, true, false), archived.garage.map { it.archived })
        // With archive false and C the only car, C is removed and no car is left, so the profile
        // resets to unpaired with a cleared VIN, link method NONE and an empty garage.
        val (gone, none) = retireIn(archived.copy(garage = listOf(c)), c.vin, archive = false)
        assertNull(none)
        assertEquals(listOf<Any?>("", VehicleLinkMethod.NONE, false, emptyList<SavedVehicle>()), listOf(gone.vin, gone.linkMethod, gone.isPaired, gone.garage))
    }
}
