package kr.velvabex.cluster.ble

import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import okhttp3.OkHttpClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class Esp32OtaManagerTest {
    @Test
    fun localBinIsAnnouncedToTheBoardWithItsSizeAndSha256() {
        val board = Esp32Board()
        val manager = Esp32OtaManager(board, OkHttpClient(), { "http://127.0.0.1:1" }, CoroutineScope(SupervisorJob() + Dispatchers.IO))
        val fw = ByteArray(70_000) { i -> if (i == 0) 0xE9.toByte() else (i % 253).toByte() }
        manager.startLocalBinOta(fw, "1.2.0")
        val deadline = System.currentTimeMillis() + 5_000
        while (board.otaWrites.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        val begin = board.otaWrites.first()
        assertEquals(BleProtocol.OTA_OP_BEGIN, begin[0])
        assertEquals(70_000, java.nio.ByteBuffer.wrap(begin, 1, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).int)
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(fw), begin.copyOfRange(5, 37))
        assertEquals(true, board.isOtaInProgress)
        manager.cancelOta()
        assertEquals(false, board.isOtaInProgress)
    }
}
