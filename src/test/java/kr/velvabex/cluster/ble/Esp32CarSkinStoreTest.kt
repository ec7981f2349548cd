/*
 * Checks that the car-skin store builds a 2D skin for a chosen model and colour. It then checks
 * that every slot streams to a board as framed packets: a start frame, data chunks and an end
 * frame. Reassembled, the chunks must give back the slot bytes, with the slot number in the start
 * frame and a CRC-32 in the end frame.
 */
package kr.velvabex.cluster.ble

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.runBlocking
import kr.velvabex.cluster.core.settings.TeslaCarColor
import kr.velvabex.cluster.core.settings.TeslaCarModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class Esp32CarSkinStoreTest {
    @Test
    fun carSkinOfTheChosenModelGoesToTheEsp32AsStartChunksAndEndPerSlot() = runBlocking {
        val app: Application = ApplicationProvider.getApplicationContext()
        // ensureFallbackIfNeeded publishes its result through the skin flow, which the next line
        // reads.
        Esp32CarSkinStore.ensureFallbackIfNeeded(app, TeslaCarModel.MODEL_Y, TeslaCarColor.entries.last(), null)
        val skin = Esp32CarSkinStore.skin.value!!
        assertTrue(skin.key.startsWith("2d:") && skin.slots.all { it.size == BleProtocol.CAR_IMG_BYTES })

        val board = Esp32Board()
        assertTrue(Esp32CarSkinStore.sendSkinSetToEsp32(board, skin))
        // 2D 스킨은 슬롯 0, 1 만: 슬롯마다 시작 1 + 200바이트 청크 144 + 끝 1.
        assertEquals(2 * 146, board.frames.size)
        for (slot in 0..1) {
            // Each slot owns a contiguous run of 146 frames, so slots are never interleaved. For
            // example, slot 1 spans indices 146 to 291.
            val frames = board.frames.subList(slot * 146, (slot + 1) * 146)
            val start = BinaryPacketCodec.payloadOf(frames.first(), BleProtocol.MSG_CAR_START)!!
            // Chunks are ordered by their first two bytes read as a little-endian index (bytes
            // 0x05, 0x01 give 5 + 256 = 261). The index is then stripped and the rest
            // concatenated, so the check holds whatever order the chunks were sent in.
            val image = frames.subList(1, 145).map { BinaryPacketCodec.payloadOf(it, BleProtocol.MSG_CAR_DATA)!! }
                .sortedBy { (it[0].toInt() and 0xFF) or (it[1].toInt() shl 8) }
                .fold(ByteArray(0)) { acc, p -> acc + p.copyOfRange(2, p.size) }
            val end = ByteBuffer.wrap(BinaryPacketCodec.payloadOf(frames.last(), BleProtocol.MSG_CAR_END)!!).order(ByteOrder.LITTLE_ENDIAN)
            assertTrue(skin.slots[slot].contentEquals(image))
            // Byte 12 of the start payload carries the slot number.
            assertEquals(slot, start[12].toInt())
            // The end payload begins with the image's CRC-32 as a little-endian int. toInt makes
            // values above 2^31 match that signed read.
            assertEquals(BinaryPacketCodec.crc32(image).toInt(), end.int)
        }
    }
}
