/*
 * Collects the identifiers and numeric limits both ends of the BLE link must share. These are the
 * GATT service and characteristic UUIDs, the frame header bytes, message type codes, timing, MTU,
 * car-image geometry and OTA opcodes. Changing a value here without matching the peripheral breaks
 * the wire format.
 */
package kr.velvabex.cluster.ble

import java.util.UUID

/**
 * BLE 전송 프로토콜 상수 모음.
 */
object BleProtocol {
    // ---------- UUID ----------
    val SERVICE_UUID: UUID = UUID.fromString("7d1e0001-6c2b-4c5a-9f3e-2b8a4d1c0e01")
    val SNAPSHOT_CHAR_UUID: UUID = UUID.fromString("7d1e0002-6c2b-4c5a-9f3e-2b8a4d1c0e01")
    val EVENT_CHAR_UUID: UUID = UUID.fromString("7d1e0003-6c2b-4c5a-9f3e-2b8a4d1c0e01")
    /** 펌웨어 OTA 전용 특성. 일반 [SNAPSHOT_CHAR_UUID] 와 분리. */
    val OTA_CHAR_UUID: UUID = UUID.fromString("7d1e0004-6c2b-4c5a-9f3e-2b8a4d1c0e01")
    /**
     * Standard Client Characteristic Configuration descriptor, which is written to switch
     * notifications on for a characteristic.
     */
    val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    // ---------- 프레임 상수 ----------
    const val MAGIC: Byte = 0xD7.toByte()
    const val PROTOCOL_VERSION: Byte = 4

    // msg_type
    const val MSG_SNAPSHOT: Byte = 0x01
    const val MSG_AUX_INFO: Byte = 0x02
    const val MSG_CAR_START: Byte = 0x03
    const val MSG_CAR_DATA: Byte = 0x04
    const val MSG_CAR_END: Byte = 0x05
    const val MSG_NAV_MAP: Byte = 0x06

    /** 하트비트 간격 (ms). */
    const val HEARTBEAT_MS: Long = 1000L

    /** 스냅샷 전송 최소 간격 — 150 ms (≈ 6.7 Hz). */
    const val MIN_INTERVAL_MS: Long = 150L

    /**
     * 앱이 MTU 교섭 시 요청할 값 — 517 (BLE 스펙 상 최대치).
     * ATT overhead(3B)를 빼면 notify 당 최대 514 B.
     */
    const val PREFERRED_MTU = 517

    // ---------- CAR 이미지 전송 ----------
    /** 120 × 120, 픽셀당 2바이트 = 28,800 B. */
    const val CAR_IMG_W = 120
    const val CAR_IMG_H = 120
    /**
     * 120 × 120 × 2 = 28,800 bytes, so at `CAR_CHUNK_MAX` of 200 one image takes 144 `CAR_DATA`
     * chunks.
     */
    const val CAR_IMG_BYTES = CAR_IMG_W * CAR_IMG_H * 2

    /** CAR_DATA 한 notify 당 최대 바이트. */
    const val CAR_CHUNK_MAX = 200

    /** 기기명 prefix. */
    const val DEVICE_NAME_PREFIX = "VelvaBex-"

    // ---------- OTA ----------
    const val OTA_OP_QUERY: Byte = 0x00
    const val OTA_OP_BEGIN: Byte = 0x01
    const val OTA_OP_DATA: Byte = 0x02
    const val OTA_OP_COMMIT: Byte = 0x03
    const val OTA_OP_FINISH: Byte = 0x04
    const val OTA_OP_ABORT: Byte = 0x05

    /**
     * 16 × 1024 = 16,384 bytes.
     */
    const val OTA_WIN_BYTES = 16 * 1024
}
