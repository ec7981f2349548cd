package kr.velvabex.cluster.ble

import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kr.velvabex.cluster.core.model.BleLinkState
import okhttp3.OkHttpClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class Esp32OtaManagerTest {
    /** ESP32 보조 계기판 자리: OTA 특성에 쓰인 패킷을 모은다. */
    private class BoardLink : BleClusterLink {
        val otaWrites = java.util.concurrent.CopyOnWriteArrayList<ByteArray>()
        override val state = MutableStateFlow(BleLinkState.CONNECTED)
        override val connectedDeviceName = MutableStateFlow<String?>("VelvaBex-ESP32")
        override val events = MutableSharedFlow<String>(extraBufferCapacity = 8)
        override val firmwareVersionName = MutableStateFlow<String?>("1.1.0")
        override val firmwareVersionCode = MutableStateFlow<Int?>(11)
        override val maxPayload = 244
        override var isOtaInProgress = false
        override val supportsOta = MutableStateFlow<Boolean?>(true)
        override fun start() {}
        override fun stop() {}
        override fun hasPermissions() = true
        override fun send(payload: ByteArray) = true
        override fun requestHighPriority(high: Boolean) = true
        override fun sendOta(payload: ByteArray, withResponse: Boolean) = otaWrites.add(payload)
    }

    @Test
    fun localBinIsAnnouncedToTheBoardWithItsSizeAndSha256() {
        val board = BoardLink()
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
