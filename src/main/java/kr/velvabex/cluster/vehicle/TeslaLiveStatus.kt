package kr.velvabex.cluster.vehicle

/**
 * Coarse, human-readable connection/auth status of the Tesla live-telemetry path.
 * [label] is the text shown for each status.
 */
enum class TeslaLiveStatus(val label: String) {
    /** Not started / no live data source. */
    IDLE("미연결"),

    /** Scanning for the vehicle's BLE advertisement. */
    SCANNING("차량 찾는 중"),

    /** BLE connection in progress. */
    CONNECTING("BLE 연결 중"),

    /** Connected; the encrypted session is being established. */
    HANDSHAKING("암호화 세션 수립 중"),

    /** Streaming live data. */
    LIVE("실시간 연동 중"),

    /** The key is not registered with the vehicle; pairing has to be redone. */
    KEY_NOT_REGISTERED("키 미등록 (재페어링 필요)"),

    /** A connection error. */
    ERROR("연결 오류"),
}
