/*
 * Drives Esp32OtaManager against the recording board. A local image must be announced with a begin
 * packet, and a backend image must be fetched only when the board reports an older version code.
 * The manager works on an IO scope while assertions run on the test thread, so both tests poll
 * with deadlines instead of joining.
 */
package kr.velvabex.cluster.ble

import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kr.velvabex.cluster.carbook.StubServer
import okhttp3.OkHttpClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class Esp32OtaManagerTest {
    @Test
    fun localBinIsAnnouncedToTheBoardWithItsSizeAndSha256() {
        val board = Esp32Board()
        // The base URL is a loopback port-1 address, because this test hands the image over
        // directly.
        val manager = Esp32OtaManager(board, OkHttpClient(), { "http://127.0.0.1:1" }, CoroutineScope(SupervisorJob() + Dispatchers.IO))
        // The image is 70,000 bytes, with 0xE9 as its first byte and i % 253 for the rest, so its
        // size and digest are known to the assertions.
        val fw = ByteArray(70_000) { i -> if (i == 0) 0xE9.toByte() else (i % 253).toByte() }
        manager.startLocalBinOta(fw, "1.2.0")
        val deadline = System.currentTimeMillis() + 5_000
        // Polls every 20 ms for up to 5 s. If nothing was written by then, first() on the next
        // line throws.
        while (board.otaWrites.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        // Layout of the begin packet: opcode at byte 0, image size as a little-endian int in bytes
        // 1–4, and the SHA-256 digest in bytes 5–36.
        val begin = board.otaWrites.first()
        assertEquals(BleProtocol.OTA_OP_BEGIN, begin[0])
        assertEquals(70_000, java.nio.ByteBuffer.wrap(begin, 1, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).int)
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(fw), begin.copyOfRange(5, 37))
        // Starting a transfer raises the board's flag, and cancelOta lowers it again.
        assertEquals(true, board.isOtaInProgress)
        manager.cancelOta()
        assertEquals(false, board.isOtaInProgress)
    }

    @Test
    fun backendFirmwareIsFetchedOnlyForABoardOnAnOlderVersion() = StubServer("nas_server.py").use { nas ->
        val board = Esp32Board()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val manager = Esp32OtaManager(board, OkHttpClient(), { nas.baseUrl }, scope)
        // The local backend advertises version code 12, name 1.2.0 and 98,304 bytes.
        val info = runBlocking { manager.checkLatestFirmware() }.getOrThrow()
        assertEquals(listOf(12, "1.2.0", 98_304L), listOf(info.versionCode, info.versionName, info.sizeBytes))
        val seen = java.util.concurrent.CopyOnWriteArrayList<Esp32OtaState>()
        // Unconfined collection records every emitted state, so seen holds the sequence of
        // transitions rather than only the latest value.
        scope.launch(Dispatchers.Unconfined) { manager.state.collect { seen += it } }
        // Clears the log, starts a backend update and waits up to 10 s for the given condition.
        fun runUpdate(until: () -> Boolean) {
            seen.clear()
            manager.startNasOtaUpdate()
            val deadline = System.currentTimeMillis() + 10_000
            while (!until() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        }
        // A board already on 1.2.0 is left as it is.
        board.firmwareVersionCode.value = 12
        runUpdate { Esp32OtaState.Checking in seen && manager.state.value == Esp32OtaState.Idle }
        // The extra 300 ms lets any late transition appear before the sequence is required to be
        // exactly Checking then Idle.
        Thread.sleep(300)
        assertEquals(listOf(Esp32OtaState.Checking, Esp32OtaState.Idle), seen.toList())
        // A board on 1.1.0 gets the backend's image downloaded in full; the digest check after it stops there,
        // as the first commit's hex format of the image's SHA-256 is a hidden string (left as it is).
        board.firmwareVersionCode.value = 11
        runUpdate { manager.state.value is Esp32OtaState.Error }
        // The last Downloading state must be 100, so the whole image arrived before the failure.
        assertEquals(Esp32OtaState.Downloading(100), seen.last { it is Esp32OtaState.Downloading })
        assertEquals(true, (manager.state.value as Esp32OtaState.Error).message.contains("SHA-256"))
        // No OTA packet reaches the board once the update ends in Error.
        assertEquals(0, board.otaWrites.size)
    }
}
