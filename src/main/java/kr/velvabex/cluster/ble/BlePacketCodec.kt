/*
 * Declares the encode/decode pair for instrument snapshots. The `of` factory maps each
 * `BleCodecType` to its codec, so callers pick the wire format by setting.
 */
package kr.velvabex.cluster.ble

import kr.velvabex.cluster.core.model.InstrumentSnapshot
import kr.velvabex.cluster.core.settings.BleCodecType

/**
 * BLE 전송용 인코더/디코더. 바이트 포맷이 다른 두 구현을 동일 인터페이스 뒤에 둔다.
 */
interface BlePacketCodec {
    val type: BleCodecType
    fun encode(snapshot: InstrumentSnapshot, seq: Int, maxBytes: Int = 244): ByteArray
    fun decode(bytes: ByteArray): InstrumentSnapshot?

    companion object {
        // This `when` has no `else`, so a new `BleCodecType` value stops compilation until a codec
        // is mapped here.
        fun of(type: BleCodecType): BlePacketCodec = when (type) {
            BleCodecType.JSON -> JsonPacketCodec()
            BleCodecType.BINARY -> BinaryPacketCodec()
        }
    }
}
