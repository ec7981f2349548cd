/*
 * Binary frames for the ESP32 display: a 6-byte header (MAGIC, PROTOCOL_VERSION, msg_type, seq,
 * payload length little-endian), the payload, and one XOR check byte over all bytes before it.
 * Snapshots go as MSG_SNAPSHOT; a car image goes as one MSG_CAR_START, its MSG_CAR_DATA chunks
 * (chunk index + up to CAR_CHUNK_MAX bytes, so 209 bytes at most) and one MSG_CAR_END.
 */
package kr.velvabex.cluster.ble

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32
import kr.velvabex.cluster.core.model.AlertState
import kr.velvabex.cluster.core.model.Gear
import kr.velvabex.cluster.core.model.InstrumentSnapshot
import kr.velvabex.cluster.core.settings.BleCodecType

/**
 * 바이너리 Codec. 없는 값(null)은 필드의 최댓값(0xFFFF 등)으로 보낸다.
 */
class BinaryPacketCodec : BlePacketCodec {
    /**
     * Identifies this codec as the binary one among the BlePacketCodec implementations.
     */
    override val type = BleCodecType.BINARY

    override fun encode(snapshot: InstrumentSnapshot, seq: Int, maxBytes: Int): ByteArray {
        // Caps each string at 254 bytes because its length travels in one byte, and 0xFF is kept
        // to mean a null facility name.
        var msg = utf8Prefix(snapshot.message.toByteArray(Charsets.UTF_8), 254)
        var fac = utf8Prefix(snapshot.facilityName.orEmpty().toByteArray(Charsets.UTF_8), 254)
        // 상한을 넘으면 시설 이름, 다음 메시지를 잘라낸다 (고정 필드는 유지).
        while (FIXED_SNAPSHOT_BYTES + msg.size + fac.size + FRAME_OVERHEAD > maxBytes && (fac.isNotEmpty() || msg.isNotEmpty())) {
            // Drops 4 bytes at a time; utf8Prefix then backs off further to a character boundary,
            // and a negative limit yields an empty array, so the loop always ends.
            if (fac.isNotEmpty()) fac = utf8Prefix(fac, fac.size - 4) else msg = utf8Prefix(msg, msg.size - 4)
        }
        // The buffer is sized exactly, so array() returns the whole payload with no trailing
        // slack.
        val b = ByteBuffer.allocate(FIXED_SNAPSHOT_BYTES + msg.size + fac.size).order(ByteOrder.LITTLE_ENDIAN)
        b.putShort(snapshot.speedKmh.toShort())
        b.put(snapshot.gear.code.code.toByte())
        // A null limit is sent as 0xFFFF; decode masks the value back to 0..65535 and turns 0xFFFF
        // into null again.
        b.putShort((snapshot.speedLimitKmh ?: 0xFFFF).toShort())
        b.put(snapshot.alertState.ordinal.toByte())
        // A null distance is sent as -1; decode treats any negative value as null.
        b.putInt(snapshot.remainingDistanceM ?: -1)
        b.put((snapshot.batteryPercent ?: 0xFF).toByte())
        b.putShort((snapshot.estimatedRangeKm ?: 0xFFFF).toShort())
        // Bit 0 carries gpsValid and bit 1 carries simulated.
        b.put(((if (snapshot.gpsValid) 1 else 0) or (if (snapshot.simulated) 2 else 0)).toByte())
        b.put(msg.size.toByte()).put(msg)
        // A null name is marked by the length 0xFF with no bytes after it, while an empty name has
        // length 0, so the two stay distinct.
        b.put(if (snapshot.facilityName == null) 0xFF.toByte() else fac.size.toByte()).put(fac)
        return frame(BleProtocol.MSG_SNAPSHOT, seq, b.array())
    }

    /**
     * A payload that is too short makes a ByteBuffer read throw, and runCatching turns that into
     * null.
     */
    override fun decode(bytes: ByteArray): InstrumentSnapshot? = runCatching {
        // runCatching is inline, so this return leaves decode itself with null when the frame
        // check fails.
        val p = payloadOf(bytes, BleProtocol.MSG_SNAPSHOT) ?: return null
        val b = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN)
        val speed = b.short.toInt()
        val gear = Gear.fromCode(b.get().toInt().toChar())
        val limit = b.short.toInt() and 0xFFFF
        // An out-of-range alert index falls back to NORMAL instead of failing.
        val alert = AlertState.entries.getOrElse(b.get().toInt() and 0xFF) { AlertState.NORMAL }
        val dist = b.int
        val bat = b.get().toInt() and 0xFF
        val rng = b.short.toInt() and 0xFFFF
        val flags = b.get().toInt()
        val msg = ByteArray(b.get().toInt() and 0xFF).also { b.get(it) }
        val facLen = b.get().toInt() and 0xFF
        val fac = if (facLen == 0xFF) null else ByteArray(facLen).also { b.get(it) }
        InstrumentSnapshot(
            speedKmh = speed,
            gear = gear,
            speedLimitKmh = limit.takeIf { it != 0xFFFF },
            alertState = alert,
            remainingDistanceM = dist.takeIf { it >= 0 },
            batteryPercent = bat.takeIf { it != 0xFF },
            estimatedRangeKm = rng.takeIf { it != 0xFFFF },
            message = String(msg, Charsets.UTF_8),
            facilityName = fac?.let { String(it, Charsets.UTF_8) },
            gpsValid = flags and 1 != 0,
            simulated = flags and 2 != 0,
        )
    }.getOrNull()

    companion object {
        private const val HEADER_BYTES = 6
        // The 6 header bytes plus the trailing check byte.
        private const val FRAME_OVERHEAD = HEADER_BYTES + 1
        // The fixed fields take 2+1+2+1+4+1+2+1 = 14 bytes, plus the two string length bytes, for
        // 16.
        private const val FIXED_SNAPSHOT_BYTES = 16

        // The CRC32 value fits in 0..2^32−1 as a Long; toInt() in the car frames keeps the same 32
        // bits.
        fun crc32(data: ByteArray): Long = CRC32().apply { update(data) }.value

        /** 차 이미지 시작: 폭, 높이, 전체 바이트, CRC32, 슬롯. */
        fun encodeCarStart(seq: Int, width: Int, height: Int, totalBytes: Int, crc: Long, slot: Int): ByteArray =
            frame(
                BleProtocol.MSG_CAR_START, seq,
                ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN)
                    .putShort(width.toShort()).putShort(height.toShort()).putInt(totalBytes)
                    .putInt(crc.toInt()).put(slot.toByte()).array()
            )

        /** 차 이미지 청크: 청크 번호 + [data] 의 [offset] 부터 [len] 바이트. */
        fun encodeCarData(seq: Int, index: Int, data: ByteArray, offset: Int, len: Int): ByteArray =
            frame(
                BleProtocol.MSG_CAR_DATA, seq,
                ByteBuffer.allocate(2 + len).order(ByteOrder.LITTLE_ENDIAN)
                    .putShort(index.toShort()).put(data, offset, len).array()
            )

        /** 차 이미지 끝: CRC32, 슬롯. */
        fun encodeCarEnd(seq: Int, crc: Long, slot: Int): ByteArray =
            frame(
                BleProtocol.MSG_CAR_END, seq,
                ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).putInt(crc.toInt()).put(slot.toByte()).array()
            )

        private fun frame(msgType: Byte, seq: Int, payload: ByteArray): ByteArray {
            val out = ByteArray(FRAME_OVERHEAD + payload.size)
            out[0] = BleProtocol.MAGIC
            out[1] = BleProtocol.PROTOCOL_VERSION
            out[2] = msgType
            // Only the low byte of seq is sent, so seq 300 goes out as 44.
            out[3] = (seq and 0xFF).toByte()
            // The length goes little-endian, so a 300-byte payload is written as 0x2C then 0x01.
            out[4] = (payload.size and 0xFF).toByte()
            out[5] = ((payload.size ushr 8) and 0xFF).toByte()
            payload.copyInto(out, HEADER_BYTES)
            // The check byte is the XOR of every byte before it, header included.
            out[out.size - 1] = xor(out, out.size - 1)
            return out
        }

        /** 헤더·길이·검사 바이트가 맞으면 페이로드, 아니면 null. */
        internal fun payloadOf(bytes: ByteArray, msgType: Byte): ByteArray? {
            // Checks the size, the magic and the message type; the version byte is not compared.
            if (bytes.size < FRAME_OVERHEAD || bytes[0] != BleProtocol.MAGIC || bytes[2] != msgType) return null
            val len = (bytes[4].toInt() and 0xFF) or ((bytes[5].toInt() and 0xFF) shl 8)
            // The frame size must match the declared length exactly and the XOR must agree,
            // otherwise null.
            if (bytes.size != FRAME_OVERHEAD + len || bytes.last() != xor(bytes, bytes.size - 1)) return null
            return bytes.copyOfRange(HEADER_BYTES, HEADER_BYTES + len)
        }

        private fun xor(bytes: ByteArray, end: Int): Byte {
            var x = 0
            for (i in 0 until end) x = x xor bytes[i].toInt()
            return x.toByte()
        }

        /** UTF-8 바이트를 [max] 이하로 자르되 글자 중간에서 끊지 않는다. */
        private fun utf8Prefix(bytes: ByteArray, max: Int): ByteArray {
            var n = max.coerceIn(0, bytes.size)
            // Steps back while bytes[n] is a UTF-8 continuation byte (10xxxxxx). For example, a
            // 3-byte character cut at max 2 backs off to n 0, so no partial character is kept.
            while (n > 0 && n < bytes.size && (bytes[n].toInt() and 0xC0) == 0x80) n--
            return bytes.copyOf(n)
        }
    }
}
