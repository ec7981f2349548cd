/*
 * Round-trips one speeding snapshot through every codec type and checks that the numbers, gear,
 * alert and message survive. It also checks that a 40-byte limit still leaves the speed readable
 * and that the binary codec rejects a damaged frame.
 */
package kr.velvabex.cluster.ble

import kr.velvabex.cluster.core.model.AlertState
import kr.velvabex.cluster.core.model.Gear
import kr.velvabex.cluster.core.model.InstrumentSnapshot
import kr.velvabex.cluster.core.settings.BleCodecType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class BlePacketCodecTest {
    private val snap = InstrumentSnapshot(
        speedKmh = 87, gear = Gear.D, speedLimitKmh = 80, alertState = AlertState.SPEED_OVER,
        remainingDistanceM = 350, batteryPercent = 64, estimatedRangeKm = 301,
        message = "과속 단속 350m", facilityName = "고정식 카메라", gpsValid = true,
    )

    @Test
    fun snapshotSentToEsp32DecodesInBothFormatsAndFitsThePayload() {
        for (type in BleCodecType.entries) {
            val codec = BlePacketCodec.of(type)
            val back = codec.decode(codec.encode(snap, seq = 7))!!
            assertEquals(type.name, listOf(87, 80, 350, 64, 301), listOf(back.speedKmh, back.speedLimitKmh, back.remainingDistanceM, back.batteryPercent, back.estimatedRangeKm))
            assertEquals(type.name, Triple(Gear.D, AlertState.SPEED_OVER, "과속 단속 350m"), Triple(back.gear, back.alertState, back.message))
            // 좁은 MTU 에서는 가변 문구만 잘리고 고정 필드는 그대로 남는다.
            val small = codec.encode(snap, seq = 8, maxBytes = 40)
            // Only the binary encoding is held to the 40-byte cap; the other format only has to
            // decode its speed.
            if (type == BleCodecType.BINARY) assertTrue(small.size <= 40)
            assertEquals(type.name, 87, codec.decode(small)!!.speedKmh)
        }
        // 손상된 바이너리 프레임은 버린다.
        val frame = BinaryPacketCodec().encode(snap, 1)
        // Changing a single byte by one must make decode return null rather than a wrong snapshot.
        frame[8] = (frame[8] + 1).toByte()
        assertNull(BinaryPacketCodec().decode(frame))
    }
}
