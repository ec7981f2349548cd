/*
 * Holds a snapshot of vehicle telemetry and a private encoder for protobuf wire-format fields.
 * Writer methods append each field's tag and payload to one shared buffer, so fields come out in
 * the order they are written. The snapshot and the encoder share no state in this code.
 */
package kr.velvabex.cluster.vehicle

import java.io.ByteArrayOutputStream
import kr.velvabex.cluster.core.model.Gear

class TeslaTelemetryProto {
    /**
     * Every reading defaults to null, meaning unknown. The has* flags default to false and mark
     * whether a state group was present at all, and faultCode defaults to 0.
     */
    data class VehicleTelemetrySnapshot(
        val speedKmh: Int? = null,
        val gear: Gear? = null,
        val batteryPercent: Int? = null,
        val rangeKm: Int? = null,
        val powerKw: Int? = null,
        val odometerKm: Int? = null,
        val chargeLimitPct: Int? = null,
        val chargerPowerKw: Int? = null,
        val chargePortOpen: Boolean? = null,
        val hasChargeState: Boolean = false,
        val isCharging: Boolean? = null,
        val chargeEnergyAddedKwh: Double? = null,
        val chargeMinutesRemaining: Int? = null,
        val fastChargerPresent: Boolean? = null,
        val isSupercharger: Boolean? = null,
        val hasDriveState: Boolean = false,
        val routeDestination: String? = null,
        val routeMinutesToArrival: Int? = null,
        val routeDistanceKm: Double? = null,
        val routeArrivalBatteryPct: Int? = null,
        val routeLat: Double? = null,
        val routeLon: Double? = null,
        val vehicleLat: Double? = null,
        val vehicleLon: Double? = null,
        val vehicleHeadingDeg: Double? = null,
        val insideTempC: Double? = null,
        val outsideTempC: Double? = null,
        val climateOn: Boolean? = null,
        val dogModeActive: Boolean? = null,
        val hasTirePressure: Boolean = false,
        val tpmsFlBar: Float? = null,
        val tpmsFrBar: Float? = null,
        val tpmsRlBar: Float? = null,
        val tpmsRrBar: Float? = null,
        val tpmsWarning: Boolean? = null,
        val hasClosuresState: Boolean = false,
        val openClosuresLabel: String? = null,
        val anyDoorOrTrunkOpen: Boolean? = null,
        val anyWindowOpen: Boolean? = null,
        val vehicleLocked: Boolean? = null,
        val isUserPresent: Boolean? = null,
        val centerDisplayOn: Boolean? = null,
        val hasMediaState: Boolean = false,
        val mediaTitle: String? = null,
        val mediaArtist: String? = null,
        val faultCode: Long = 0L,
        val errorDetail: String? = null,
    )

    // Encodes protobuf wire-format fields: varints, fixed 32-bit values and length-delimited bytes.
    private class Writer {
        // Every write method appends to this buffer, so its bytes follow the order of calls.
        val out = ByteArrayOutputStream()

        fun writeVarint(field: Int, value: Long) {
            // The tag is the field number shifted left three bits, with wire type 0 in the low
            // bits. For example, field 1 gives 0x08.
            writeRawVarint(((field shl 3) or 0).toLong())
            writeRawVarint(value)
        }

        fun writeFixed32(field: Int, value: Long) {
            // Wire type 5 is followed by the low four bytes of value, least significant first. For
            // example, 0x01020304 becomes 04 03 02 01, and any higher bits are dropped.
            writeRawVarint(((field shl 3) or 5).toLong())
            out.write((value and 0xffL).toInt())
            out.write(((value ushr 8) and 0xffL).toInt())
            out.write(((value ushr 16) and 0xffL).toInt())
            out.write(((value ushr 24) and 0xffL).toInt())
        }

        fun writeBytes(field: Int, value: ByteArray) {
            // Wire type 2 carries a varint length prefix, then the raw bytes.
            writeRawVarint(((field shl 3) or 2).toLong())
            writeRawVarint(value.size.toLong())
            out.write(value)
        }

        private fun writeRawVarint(value: Long) {
            var v = value
            // Seven bits are emitted per byte, with the high bit set while more bytes follow. For
            // example, 300 becomes 0xAC then 0x02. Using ushr lets negative values end after ten
            // bytes.
            while (v and 0x7fL.inv() != 0L) {
                out.write(((v and 0x7f) or 0x80).toInt())
                v = v ushr 7
            }
            out.write((v and 0x7fL).toInt())
        }
    }
}
