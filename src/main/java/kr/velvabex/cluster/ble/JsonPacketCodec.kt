/*
 * Converts an InstrumentSnapshot to and from a compact UTF-8 JSON frame for BLE transfer. encode
 * copies the snapshot into Frame, serializes it, and shortens the text fields until the byte size
 * fits maxBytes. decode parses a Frame back and applies fallbacks for unknown values. Both
 * directions share Frame's short property names as JSON keys, so renaming a Frame property changes
 * the wire format.
 */
package kr.velvabex.cluster.ble

import kotlinx.serialization.Serializable
import kr.velvabex.cluster.core.model.AlertState
import kr.velvabex.cluster.core.model.Gear
import kr.velvabex.cluster.core.model.InstrumentSnapshot
import kr.velvabex.cluster.core.network.AppJson as appJson
import kr.velvabex.cluster.core.settings.BleCodecType

/**
 * UTF-8 JSON(짧은 키) Codec.
 */
class JsonPacketCodec : BlePacketCodec {
    override val type = BleCodecType.JSON

    /**
     * The defaults let a frame with absent keys still decode; for example, a missing gear key
     * yields "P".
     */
    @Serializable
    data class Frame(
        val v: Int = 1,
        val seq: Int = 0,
        val spd: Int = 0,
        val gear: String = "P",
        val lim: Int? = null,
        val alert: String = AlertState.NORMAL.name,
        val dist: Int? = null,
        val bat: Int? = null,
        val rng: Int? = null,
        val msg: String = "",
        val fac: String? = null,
        val gps: Int = 0,
        val sim: Int = 0,
    )

    override fun encode(snapshot: InstrumentSnapshot, seq: Int, maxBytes: Int): ByteArray {
        /**
         * Only the low 8 bits of seq are sent, so 300 becomes 44, and the booleans go out as 1 or
         * 0.
         */
        var frame = Frame(
            seq = seq and 0xFF,
            spd = snapshot.speedKmh,
            gear = snapshot.gear.code.toString(),
            lim = snapshot.speedLimitKmh,
            alert = snapshot.alertState.name,
            dist = snapshot.remainingDistanceM,
            bat = snapshot.batteryPercent,
            rng = snapshot.estimatedRangeKm,
            msg = snapshot.message,
            fac = snapshot.facilityName,
            gps = if (snapshot.gpsValid) 1 else 0,
            sim = if (snapshot.simulated) 1 else 0,
        )
        // maxBytes 상한에 맞을 때까지 가변 필드(msg/fac)를 4자씩 잘라낸다.
        // 고정 필드(spd/gear/alert)는 건드리지 않으므로, 가변 필드가 모두 비면 상한을 넘더라도 그대로 반환한다.
        var bytes = appJson.encodeToString(Frame.serializer(), frame).toByteArray(Charsets.UTF_8)
        while (bytes.size > maxBytes && (frame.msg.isNotEmpty() || !frame.fac.isNullOrEmpty())) {
            // Trimming counts characters, not bytes. A 7-character facility name becomes 3
            // characters, then null, before msg is touched.
            frame = if (!frame.fac.isNullOrEmpty()) {
                // 시설 이름부터 줄인다.
                frame.copy(fac = frame.fac.dropLast(4).ifEmpty { null })
            } else {
                frame.copy(msg = frame.msg.dropLast(4))
            }
            bytes = appJson.encodeToString(Frame.serializer(), frame).toByteArray(Charsets.UTF_8)
        }
        return bytes
    }

    /**
     * Any parse or mapping failure is caught and returned as null rather than thrown.
     */
    override fun decode(bytes: ByteArray): InstrumentSnapshot? = runCatching {
        val f = appJson.decodeFromString(Frame.serializer(), bytes.toString(Charsets.UTF_8))
        // An empty gear string falls back to 'P' and an unrecognized alert name to NORMAL. Any gps
        // or sim value other than 1 reads as false.
        InstrumentSnapshot(
            speedKmh = f.spd,
            gear = Gear.fromCode(f.gear.firstOrNull() ?: 'P'),
            speedLimitKmh = f.lim,
            alertState = AlertState.entries.firstOrNull { it.name == f.alert } ?: AlertState.NORMAL,
            remainingDistanceM = f.dist,
            batteryPercent = f.bat,
            estimatedRangeKm = f.rng,
            message = f.msg,
            facilityName = f.fac,
            gpsValid = f.gps == 1,
            simulated = f.sim == 1,
        )
    }.getOrNull()
}
