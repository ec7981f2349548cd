/*
 * Decodes protobuf wire-format bytes into per-field value lists and declares the value types the
 * vehicle link exchanges: telemetry snapshots, session info, encrypted request frames and BLE
 * commands. readFields walks a payload tag by tag, using readVarint for tags, lengths and integer
 * values, and wraps each raw value in a FieldVal whose getters read it as float, double or
 * coordinate. isTrue reads a boolean from the resulting map, and encode builds outgoing bytes
 * through a Writer block. Nothing here holds mutable state between calls.
 */
package kr.velvabex.cluster.vehicle

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kr.velvabex.cluster.core.model.Gear

object TeslaTelemetryProto {

    /**
     * Decoded view of a single vehicle data payload. The vehicle only populates keys it
     * actually knows, and a field it did not report is null here.
     */
    class VehicleTelemetrySnapshot(
        val speedKmh: Int?,
        val gear: Gear?,
        val batteryPercent: Int?,
        val rangeKm: Int?,
        val powerKw: Int?,
        val odometerKm: Int?,
        val chargeLimitPct: Int?,
        val chargerPowerKw: Int?,
        val chargePortOpen: Boolean?,
        val hasChargeState: Boolean,
        val isCharging: Boolean?,
        val chargeEnergyAddedKwh: Double?,
        val chargeMinutesRemaining: Int?,
        val fastChargerPresent: Boolean?,
        val isSupercharger: Boolean?,
        val hasDriveState: Boolean,
        val routeDestination: String?,
        val routeMinutesToArrival: Int?,
        val routeDistanceKm: Double?,
        val routeArrivalBatteryPct: Int?,
        val routeLat: Double?,
        val routeLon: Double?,
        val vehicleLat: Double?,
        val vehicleLon: Double?,
        val vehicleHeadingDeg: Double?,
        val insideTempC: Double?,
        val outsideTempC: Double?,
        val climateOn: Boolean?,
        val dogModeActive: Boolean?,
        val hasTirePressure: Boolean,
        val tpmsFlBar: Float?,
        val tpmsFrBar: Float?,
        val tpmsRlBar: Float?,
        val tpmsRrBar: Float?,
        val tpmsWarning: Boolean?,
        val hasClosuresState: Boolean,
        val openClosuresLabel: String?,
        val anyDoorOrTrunkOpen: Boolean?,
        val anyWindowOpen: Boolean?,
        val vehicleLocked: Boolean?,
        val isUserPresent: Boolean?,
        val centerDisplayOn: Boolean?,
        val hasMediaState: Boolean,
        val mediaTitle: String?,
        val mediaArtist: String?,
        val faultCode: Long,
        val errorDetail: String?,
    )

    /**
     * Commands that switch the same feature on or off share one vehicleActionField value, so that
     * number alone does not tell CLIMATE_ON from CLIMATE_OFF.
     */
    enum class TeslaBleCommand(val label: String, val vehicleActionField: Int) {
        CLIMATE_ON("에어컨 켜기", 10),
        CLIMATE_OFF("에어컨 끄기", 10),
        DEFROST_ON("성에 제거 ON", 12),
        DEFROST_OFF("성에 제거 OFF", 12),
        OPEN_CHARGE_PORT("충전구 열기", 62),
        SENTRY_ON("감시모드 ON", 37),
        SENTRY_OFF("감시모드 OFF", 37),
        FLASH_LIGHTS("라이트 깜빡임", 26),
        HONK_HORN("경적 울리기", 27),
    }

    // True only when the first value of the field is a non-zero varint.
    private fun Map<Int, List<FieldVal>>.isTrue(field: Int): Boolean =
        this[field]?.firstOrNull()?.varint?.let { it != 0L } == true
    /**
     * Runs the block against a fresh Writer and returns whatever it collected in out as a byte
     * array.
     */
    private fun encode(block: Writer.() -> Unit): ByteArray = Writer().apply(block).out.toByteArray()

    data class SessionInfoData(
        val counter: Long,
        val publicKey: ByteArray,
        val epoch: ByteArray,
        val clockTimeSec: Long,
        val status: Int,
    )

    data class EncryptedRequestFrame(val frame: ByteArray, val uuidHex: String, val requestId: ByteArray)

    /**
     * Only one of the four slots is set, chosen by the wire type the value arrived with.
     */
    private data class FieldVal(
        val varint: Long? = null,
        val bytes: ByteArray? = null,
        val fixed32: Long? = null,
        val fixed64: Long? = null,
    ) {
        // Reinterprets the low 32 bits as IEEE-754 bits, so the unsigned mask applied when reading
        // does not change the result.
        val floatVal: Float? get() = fixed32?.let { Float.fromBits(it.toInt()) }
        // `double` is FIXED64 on the wire; `float` is FIXED32.
        val doubleVal: Double? get() = fixed64?.let { java.lang.Double.longBitsToDouble(it) }
        /** GPS coordinate whether the vehicle wrote it as double (fixed64) or float (fixed32). */
        val coordVal: Double? get() = doubleVal ?: floatVal?.toDouble()
    }

    /**
     * Values of a repeated field are appended in wire order under one key, and linkedMapOf keeps
     * keys in first-seen order.
     */
    private fun readFields(data: ByteArray): Map<Int, MutableList<FieldVal>> {
        val fields = linkedMapOf<Int, MutableList<FieldVal>>()
        var index = 0
        while (index < data.size) {
            // Any truncated or unknown element stops the loop, and the fields decoded before it
            // are still returned.
            val tagPair = readVarint(data, index) ?: break
            val tag = tagPair.first
            index = tagPair.second
            // The low three bits are the wire type and the rest is the field number, so tag byte
            // 0x0A gives field 1 with wire type 2.
            val field = (tag ushr 3).toInt()
            when ((tag and 0x7L).toInt()) {
                0 -> {
                    val value = readVarint(data, index) ?: break
                    index = value.second
                    fields.getOrPut(field) { mutableListOf() } += FieldVal(varint = value.first)
                }
                1 -> {
                    // Fixed-width values need their full 8 bytes (or 4 below) left in the buffer,
                    // otherwise parsing stops.
                    if (index + 8 > data.size) break
                    val raw = ByteBuffer.wrap(data, index, 8).order(ByteOrder.LITTLE_ENDIAN).long
                    index += 8
                    fields.getOrPut(field) { mutableListOf() } += FieldVal(fixed64 = raw)
                }
                2 -> {
                    val length = readVarint(data, index) ?: break
                    index = length.second
                    val byteCount = length.first
                    // A negative length comes from a varint with the top bit set, and comparing
                    // against the remaining bytes avoids overflowing index + byteCount.
                    if (byteCount < 0 || byteCount > data.size - index) break
                    val next = index + byteCount.toInt()
                    fields.getOrPut(field) { mutableListOf() } += FieldVal(bytes = data.copyOfRange(index, next))
                    index = next
                }
                5 -> {
                    if (index + 4 > data.size) break
                    // Masking with 0xffffffff keeps the 32-bit value unsigned inside the Long.
                    val raw = ByteBuffer.wrap(data, index, 4).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xffffffffL
                    index += 4
                    fields.getOrPut(field) { mutableListOf() } += FieldVal(fixed32 = raw)
                }

                else -> break
            }
        }
        return fields
    }

    /**
     * Returns the value and the index just past its last byte, or null if the data ends before a
     * byte without the continuation bit.
     */
    private fun readVarint(data: ByteArray, start: Int): Pair<Long, Int>? {
        var shift = 0
        var result = 0L
        var index = start
        while (index < data.size && shift < 64) {
            val value = data[index++].toInt() and 0xff
            result = result or ((value and 0x7f).toLong() shl shift)
            // For bytes 0x96 0x01 this gives 0x16 | (1 << 7) = 150 and returns start + 2.
            if (value and 0x80 == 0) return result to index
            shift += 7
        }
        return null
    }
}
