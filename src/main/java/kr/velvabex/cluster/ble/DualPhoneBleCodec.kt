/*
 * Converts cluster state between two phones over BLE. It handles short ASCII identifiers for
 * advertisement manufacturer data, small JSON handshakes, a size-limited telemetry JSON and a
 * separate route packet of compact polylines and hazard pins. On the sending side encodeTelemetry
 * merges the live snapshot with TeslaMate data and settings, then drops optional keys until the
 * bytes fit the MTU budget. decodeTelemetry rebuilds an InstrumentSnapshot, a TeslaMateSnapshot
 * and optional settings, falling back to previous snapshots for some absent fields. Route geometry
 * goes through encodeCompactRoute, optionally thinned by sampleRouteAroundCar, and
 * encodeRoutePacket retries with smaller caps until the packet fits; the object holds no state.
 */
package kr.velvabex.cluster.ble

import kr.velvabex.cluster.core.model.AlertState
import kr.velvabex.cluster.core.model.Gear
import kr.velvabex.cluster.core.model.InstrumentSnapshot
import kr.velvabex.cluster.core.model.MapHazardPin
import kr.velvabex.cluster.core.settings.AiPersona
import kr.velvabex.cluster.core.settings.AmbientFullscreenTarget
import kr.velvabex.cluster.core.settings.AppSettings
import kr.velvabex.cluster.core.settings.ClusterThemeMode
import kr.velvabex.cluster.core.settings.ClusterWakeTrigger
import kr.velvabex.cluster.core.settings.DualAudioTarget
import kr.velvabex.cluster.core.settings.OverspeedFlashMode
import kr.velvabex.cluster.core.settings.TeslaCarColor
import kr.velvabex.cluster.core.settings.TeslaCarModel
import kr.velvabex.cluster.core.settings.TirePressureUnit
import kr.velvabex.cluster.engine.RouteTrafficSegment
import kr.velvabex.cluster.ota.AppVersionInfo
import kr.velvabex.cluster.vehicle.TeslaLiveTelemetry
import kr.velvabex.cluster.vehicle.TeslaMateSnapshot
import org.json.JSONObject
import java.util.Locale

/**
 * Dual BLE payload codec for [InstrumentSnapshot].
 *
 * BLE advertisement payload is intentionally tiny and not used for data sync.
 * Main phone includes a 4~8 byte uppercase ASCII Device ID in manufacturer-specific
 * data. GATT carries JSON handshakes, telemetry and route packets.
 */
object DualPhoneBleCodec {
    const val MANUFACTURER_ID_TERADAR = 0x444D

    /**
     * Parsed handshake request; mtu is 0 when none was sent or when the value was outside 23..517.
     */
    data class HandshakeRequest(
        val type: String,
        val peerId: String,
        val peerName: String,
        val mtu: Int = 0,
    )

    /**
     * Handshake reply; decodeHandshakeResponse only builds one when status and mainId are
     * non-blank after trimming.
     */
    data class HandshakeResponse(
        val status: String,
        val mainId: String,
        val mainName: String,
    )

    /**
     * Result of decodeTelemetry. Nullable settings fields are null when their key was absent from
     * the packet or named no known entry, for example when static metadata was not included.
     * explicitIgnitionOff is set when the sender's remote override forced ignition off, and
     * eventSeq is -1 when the packet carried none.
     */
    data class DecodedTelemetry(
        val snapshot: InstrumentSnapshot,
        val teslaMate: TeslaMateSnapshot,
        val rawIgnitionOn: Boolean,
        val explicitIgnitionOff: Boolean,
        val eventSeq: Int,
        val carModel: TeslaCarModel?,
        val carColor: TeslaCarColor?,
        val tpmsUnit: TirePressureUnit?,
        val audioTarget: DualAudioTarget?,
        val themeMode: ClusterThemeMode? = null,
        val wakeTrigger: ClusterWakeTrigger? = null,
        val soundEnabled: Boolean? = null,
        val otaVersionCode: Int,
        val otaVersionName: String,
        val otaForceUpdate: Boolean,
        val hasWrapId: Boolean,
        val wrapId: String,
        val ambientFullscreenTarget: AmbientFullscreenTarget? = null,
        val dogModeFullscreenEnabled: Boolean? = null,
        val chargingFullscreenEnabled: Boolean? = null,
        val aiPersona: AiPersona? = null,
        val customPersonaId: String? = null,
        val overspeedFlashMode: OverspeedFlashMode? = null,
    )

    /**
     * Builds the advertised ID: trims, uppercases with the root locale, keeps letters and digits
     * and cuts to 8 characters. For " ab-cd12 " this gives "ABCD12" as 6 ASCII bytes; anything
     * under 4 characters after cleaning, such as "a-1", returns null so no ID is advertised.
     */
    fun encodeDeviceIdAdvBytes(deviceId: String): ByteArray? {
        val clean = deviceId
            .trim()
            .uppercase(Locale.ROOT)
            .filter { it.isLetterOrDigit() }
            .take(8)
        if (clean.length < 4) return null
        return clean.toByteArray(Charsets.US_ASCII)
    }

    /**
     * Reads the ID back from manufacturer data, returning an empty string for null or empty input.
     */
    fun decodeDeviceIdAdvBytes(advManufacturerBytes: ByteArray?): String {
        if (advManufacturerBytes == null || advManufacturerBytes.isEmpty()) return ""
        // Because encodeDeviceIdAdvBytes never emits more than 8 bytes, a payload of 9 or more
        // bytes ending in 0 or 1 is treated as the ID plus one trailing flag byte, which is
        // dropped: "ABCD1234" followed by 0x01 decodes to "ABCD1234". Shorter payloads are read
        // whole.
        val idBytes = if (advManufacturerBytes.size >= 9 &&
            (advManufacturerBytes.last() == 0.toByte() || advManufacturerBytes.last() == 1.toByte())
        ) {
            advManufacturerBytes.copyOfRange(0, advManufacturerBytes.size - 1)
        } else {
            advManufacturerBytes
        }
        // Non-alphanumeric characters are filtered out so padding or stray bytes do not end up in
        // the ID.
        return String(idBytes, Charsets.US_ASCII)
            .filter { it.isLetterOrDigit() }
            .uppercase(Locale.ROOT)
    }

    /**
     * Serialises a handshake request as UTF-8 JSON; the peer ID is uppercased and capped at 12
     * characters and the name at 24, keeping the packet small.
     */
    fun encodeHandshakeRequest(
        type: String,
        peerId: String,
        peerName: String,
        mtu: Int = 0,
    ): ByteArray {
        return JSONObject().apply {
            put("", type)
            put("", peerId.trim().uppercase(Locale.ROOT).take(12))
            put("", peerName.trim().take(24))
            // The MTU is written only when it lies in 23..517, the range of a BLE ATT MTU;
            // otherwise the key is left out and the decoder reads 0.
            if (mtu in 23..517) put("", mtu)
        }.toString().toByteArray(Charsets.UTF_8)
    }

    /**
     * Parses a request; invalid JSON makes runCatching return null, and a blank type or peer ID
     * also gives null.
     */
    fun decodeHandshakeRequest(bytes: ByteArray): HandshakeRequest? {
        return runCatching {
            val o = JSONObject(String(bytes, Charsets.UTF_8))
            val type = o.optString("", "").trim()
            val peerId = o.optString("", "").trim().uppercase(Locale.ROOT)
            val peerName = o.optString("", "").trim().ifBlank { "" }
            // An MTU outside 23..517 is treated the same as a missing one and becomes 0.
            val mtu = o.optInt("", 0).takeIf { it in 23..517 } ?: 0
            if (type.isNotBlank() && peerId.isNotBlank()) {
                HandshakeRequest(type, peerId, peerName, mtu)
            } else {
                null
            }
        }.getOrNull()
    }

    /**
     * Response counterpart of encodeHandshakeRequest, with the same 12 and 24 character caps for
     * ID and name.
     */
    fun encodeHandshakeResponse(
        status: String,
        mainId: String,
        mainName: String,
    ): ByteArray {
        return JSONObject().apply {
            put("", status)
            put("", mainId.trim().uppercase(Locale.ROOT).take(12))
            put("", mainName.trim().take(24))
        }.toString().toByteArray(Charsets.UTF_8)
    }

    /**
     * Returns null on malformed JSON or when status or mainId is blank after trimming.
     */
    fun decodeHandshakeResponse(bytes: ByteArray): HandshakeResponse? {
        return runCatching {
            val o = JSONObject(String(bytes, Charsets.UTF_8))
            val status = o.optString("", "").trim()
            val mainId = o.optString("", "").trim().uppercase(Locale.ROOT)
            val mainName = o.optString("", "").trim().ifBlank { "" }
            if (status.isNotBlank() && mainId.isNotBlank()) {
                HandshakeResponse(status, mainId, mainName)
            } else {
                null
            }
        }.getOrNull()
    }

    /** Optional manufacturer bytes: ASCII 5-character pair code. */
    fun encodePairCodeAdvBytes(code: String): ByteArray? {
        // Only a code of exactly 5 characters after trimming is encoded; any other length returns
        // null.
        val clean = code.trim()
        if (clean.length != 5) return null
        return clean.toByteArray(Charsets.US_ASCII)
    }

    /**
     * Returns true without looking at the bytes when the expected code is not exactly 5
     * characters, so no filtering happens then. With a valid code, null bytes give false;
     * otherwise the bytes are read as ASCII, trimmed and compared exactly, case included.
     */
    fun matchesPairCode(expectedCode: String, advManufacturerBytes: ByteArray?): Boolean {
        val clean = expectedCode.trim()
        if (clean.length != 5) return true
        return advManufacturerBytes?.let { String(it, Charsets.US_ASCII).trim() } == clean
    }

    /**
     * Packs an open-closures label into a bit mask, one bit per closure from 0x01 to 0x20, by
     * testing the label for several tokens per closure, some case-insensitively. Several bits may
     * be set at once.
     */
    fun encodeDoorMask(label: String?): Int {
        val t = label.orEmpty()
        var m = 0
        if (t.contains("") || t.contains("") || t.contains("", true)) m = m or 0x01
        if (t.contains("") || t.contains("") || t.contains("", true)) m = m or 0x02
        if (t.contains("") || t.contains("") || t.contains("") || t.contains("", true)) m = m or 0x04
        if (t.contains("") || t.contains("") || t.contains("") || t.contains("RR", true)) m = m or 0x08
        if (t.contains("") || t.contains("") || t.contains("") || t.contains("frunk", true)) m = m or 0x10
        if (t.contains("") || t.contains("trunk", true)) m = m or 0x20
        // A label that matches nothing, including a null label, still yields 0x01, so the receiver
        // sees at least one open closure whenever the mask is sent.
        return m.takeIf { it != 0 } ?: 0x01
    }

    /**
     * Inverse of encodeDoorMask: adds one label part per set bit in order from 0x01 to 0x20. Zero
     * or negative masks return null, and so does a mask with only higher bits, such as 0x40,
     * because no part is added.
     */
    fun decodeDoorMaskToLabel(mask: Int): String? {
        if (mask <= 0) return null
        val parts = mutableListOf<String>()
        if (mask and 0x01 != 0) parts += ""
        if (mask and 0x02 != 0) parts += ""
        if (mask and 0x04 != 0) parts += ""
        if (mask and 0x08 != 0) parts += ""
        if (mask and 0x10 != 0) parts += ""
        if (mask and 0x20 != 0) parts += ""
        return if (parts.isNotEmpty()) parts.joinToString("") + "" else null
    }

    /**
     * Main cluster telemetry → compact JSON for BLE GATT.
     * Keep keys short to fit one MTU packet.
     */
    data class EncodeInput(
        val raw: InstrumentSnapshot,
        val tm: TeslaMateSnapshot?,
        val settings: AppSettings,
        val bleLive: TeslaLiveTelemetry,
        val mockActive: Boolean,
        val remoteIgOverride: Boolean?,
        val latestOtaInfo: AppVersionInfo?,
        val currentAppVersionCode: Int,
        val currentAppVersionName: String,
        val wrapCacheReady: Boolean,
        val cachedWrapId: String,
        val includeStaticMeta: Boolean,
        val eventSeq: Int,
        val mtu: Int = 512,
    )

    /**
     * Builds the telemetry JSON. Each value is first resolved from two sources: when the snapshot
     * comes from a live BLE link or simulation the snapshot is preferred and TeslaMate fills gaps,
     * otherwise connected TeslaMate data is preferred. Keys are written only for present values,
     * text is cut to fixed lengths, and the result is trimmed to the MTU budget at the end.
     */
    fun encodeTelemetry(input: EncodeInput): ByteArray {
        val raw = input.raw
        /**
         * TeslaMate data counts here only when it reports connected; the SOH and trip fallbacks
         * further down still read input.tm directly.
         */
        val tm = input.tm?.takeIf { it.connected }
        val s = input.settings

        val hasLiveBleOrSim = raw.teslaConnected || raw.simulated
        val gear = if (hasLiveBleOrSim || tm == null) raw.gear else tm.gear ?: raw.gear
        /**
         * Live or simulated speed wins, then a positive GPS speed, then a positive TeslaMate
         * speed, else the snapshot value. With no live link, GPS at 0 and TeslaMate at 30 km/h, 30
         * is sent.
         */
        val speed = when {
            hasLiveBleOrSim -> raw.speedKmh
            raw.gpsValid && raw.speedKmh > 0 -> raw.speedKmh
            (tm?.speedKmh ?: 0) > 0 -> tm?.speedKmh ?: raw.speedKmh
            else -> raw.speedKmh
        }
        val pwr = if (hasLiveBleOrSim) raw.powerKw ?: tm?.powerKw else tm?.powerKw ?: raw.powerKw
        /**
         * Zero battery, range and odometer readings from the snapshot count as missing, so a
         * TeslaMate value can take their place.
         */
        val bat = if (hasLiveBleOrSim) raw.batteryPercent?.takeIf { it > 0 } ?: tm?.displayBatteryPercent else tm?.displayBatteryPercent ?: raw.batteryPercent?.takeIf { it > 0 }
        val rng = if (hasLiveBleOrSim) raw.estimatedRangeKm?.takeIf { it > 0 } ?: tm?.ratedRangeKm else tm?.ratedRangeKm ?: raw.estimatedRangeKm?.takeIf { it > 0 }
        val odo = if (hasLiveBleOrSim) raw.odometerKm?.takeIf { it > 0 } ?: tm?.odometerKm else tm?.odometerKm ?: raw.odometerKm?.takeIf { it > 0 }
        val chgKw = if (hasLiveBleOrSim) raw.chargerPowerKw?.takeIf { it > 0 } ?: tm?.chargerPowerKw?.takeIf { it > 0 } else tm?.chargerPowerKw?.takeIf { it > 0 } ?: raw.chargerPowerKw?.takeIf { it > 0 }
        /**
         * Charge energy and time to full take the snapshot first whatever the source, with zero
         * values treated as absent.
         */
        val chgKwh = raw.chargeEnergyAddedKwh?.takeIf { it > 0.0 } ?: tm?.chargeEnergyAddedKwh?.takeIf { it > 0.0 }
        val chgMin = raw.chargeMinutesRemaining?.takeIf { it > 0 } ?: tm?.timeToFullMinutes?.takeIf { it > 0 }
        val dest = raw.routeDestination ?: tm?.routeDestination
        val rMin = raw.routeMinutesToArrival ?: tm?.routeMinutesToArrival
        val rDist = raw.routeDistanceKm ?: tm?.routeDistanceKm
        val rBat = raw.routeArrivalBatteryPct ?: tm?.routeArrivalBatteryPct
        val inT = raw.insideTempC ?: tm?.insideTempC
        /**
         * Outside temperature falls back to the weather temperature when neither vehicle source
         * has a reading.
         */
        val outT = raw.outsideTempC ?: tm?.outsideTempC ?: raw.weatherTempC
        val fl = raw.tpmsFlBar ?: tm?.tpmsFlBar
        val fr = raw.tpmsFrBar ?: tm?.tpmsFrBar
        val rl = raw.tpmsRlBar ?: tm?.tpmsRlBar
        val rr = raw.tpmsRrBar ?: tm?.tpmsRrBar
        /**
         * Warning and open-door flags are combined with OR across both sources.
         */
        val tpmsW = raw.tpmsWarning || tm?.tpmsWarning == true
        val doorO = raw.anyDoorOrTrunkOpen || tm?.anyDoorOrTrunkOpen == true
        val doorL = raw.openClosuresLabel ?: tm?.openClosuresLabel

        val o = JSONObject()
        o.put("", gear.name)
        o.put("", speed)
        raw.speedLimitKmh?.let { o.put("", it.toInt()) }
        pwr?.let { o.put("", it) }
        bat?.let { o.put("", it) }
        rng?.let { o.put("", it) }
        odo?.let { o.put("", it) }
        /**
         * Charge energy and minutes remaining are written only together with a positive charger
         * power, so when power is absent or zero none of the three is sent.
         */
        chgKw?.takeIf { it > 0 }?.let {
            o.put("", it)
            // Energy is truncated to one decimal: 12.37 kWh becomes 123 / 10.0 = 12.3.
            chgKwh?.let { kwh -> o.put("", (kwh * 10).toInt() / 10.0) }
            chgMin?.let { m -> o.put("", m) }
        }
        raw.chargeLimitPct?.let { o.put("", it.toInt()) }
        if (raw.dogModeActive) o.put("", 1)
        /**
         * Ambient target and overspeed mode travel as enum ordinals and decodeTelemetry maps them
         * back by index, so both phones need the same enum order.
         */
        o.put("", s.ambientFullscreenTarget.ordinal)
        o.put("", if (s.dogModeFullscreenEnabled) 1 else 0)
        o.put("", if (s.chargingFullscreenEnabled) 1 else 0)
        o.put("", raw.alertState.name)
        raw.remainingDistanceM?.let { o.put("", it.toInt()) }
        /**
         * The facility name keeps its last 22 characters rather than its first.
         */
        raw.facilityName?.takeIf { it.isNotBlank() }?.let { o.put("", it.takeLast(22)) }
        o.put("", if (raw.isOverSpeed) 1 else 0)
        dest?.takeIf { it.isNotBlank() }?.let { o.put("", it.take(20)) }
        rMin?.let { o.put("", it) }
        rDist?.let { o.put("", (it * 10).toInt() / 10.0) }
        rBat?.let { o.put("", it) }
        raw.tbtManeuver?.takeIf { it.isNotBlank() }?.let { o.put("", it) }
        raw.tbtDistanceM?.let { o.put("", it.toInt()) }
        raw.tbtRoadName?.takeIf { it.isNotBlank() }?.let { o.put("", it.take(22)) }
        raw.nextTbtManeuver?.takeIf { it.isNotBlank() }?.let { o.put("", it) }
        raw.nextTbtDistanceM?.let { o.put("", it.toInt()) }
        raw.tbtLanes?.takeIf { it.isNotBlank() }?.let { o.put("", it.take(18)) }
        raw.trafficBar?.takeIf { it.isNotBlank() }?.let { o.put("", it.take(12)) }
        raw.weatherWarn?.takeIf { it.isNotBlank() }?.let { o.put("ww", it.take(12)) }
        raw.contextAlertType?.takeIf { it.isNotBlank() }?.let { o.put("", it.take(10)) }
        raw.contextAlertMsg?.takeIf { it.isNotBlank() }?.let { o.put("", it.take(36)) }
        /**
         * The signal state goes as its first letter and only with a positive remaining time;
         * decodeTelemetry maps G, R, Y and L back to full names.
         */
        raw.signalState?.takeIf { it.isNotBlank() }?.takeIf { (raw.signalRemainSec ?: 0) > 0 }?.let {
            o.put("", it.take(1))
            o.put("ssec", raw.signalRemainSec!!)
        }
        /**
         * Effects with no mapped code are left out of the packet.
         */
        raw.weatherFx?.uppercase(Locale.ROOT)?.let { fx ->
            val code = when (fx) {
                "RUDOLPH" -> ""
                "THUNDER" -> ""
                "RAIN" -> ""
                "SNOW" -> ""
                "WIND" -> ""
                "AUTUMN" -> ""
                "CHERRY" -> ""
                else -> null
            }
            code?.let { o.put("", it) }
        }
        raw.testVoiceCue?.takeIf { it.isNotBlank() }?.let { o.put("", it.take(24)) }
        raw.tpegAlertType?.takeIf { it.isNotBlank() }?.let { o.put("", it) }
        raw.tpegAlertDistM?.let { o.put("", it.toInt()) }
        raw.tpegAlertMsg?.takeIf { it.isNotBlank() }?.let { o.put("", it.take(26)) }
        /**
         * Section speed fields go only while a section is active; progress is sent as an integer
         * percent, so 0.734 becomes 73.
         */
        if (raw.sectionSpeedActive) {
            o.put("", 1)
            raw.sectionAvgSpeedKmh?.let { o.put("", it.toInt()) }
            raw.sectionRemainM?.let { o.put("srem", it.toInt()) }
            raw.sectionRemainSec?.let { o.put("", it.toInt()) }
            raw.sectionLimitKmh?.let { o.put("slim", it.toInt()) }
            o.put("", (raw.sectionProgress * 100).toInt())
        }
        inT?.let { o.put("", it.toInt()) }
        outT?.let { o.put("", it.toInt()) }
        raw.weatherLabel?.takeIf { it.isNotBlank() }?.let { o.put("", it.take(10)) }
        raw.destWeatherLabel?.takeIf { it.isNotBlank() }?.let { o.put("", it.take(10)) }
        raw.destWeatherTempC?.let { o.put("", it.toInt()) }

        /**
         * Media text that is blank, "Unknown" or "Not Provided" is treated as no media.
         */
        val cleanMt = raw.mediaTitle?.trim()?.takeIf { it.isNotEmpty() && !it.equals("Not Provided", true) && !it.equals("Unknown", true) }
        val cleanMa = raw.mediaArtist?.trim()?.takeIf { it.isNotEmpty() && !it.equals("Not Provided", true) && !it.equals("Unknown", true) }
        cleanMt?.let { o.put("", it.take(24)) }
        cleanMa?.let { o.put("", it.take(18)) }
        /**
         * Tyre pressures go as integer thousandths of a bar, 2.9 bar becoming 2900; decodeTpms
         * divides by 1000 again.
         */
        fl?.let { o.put("", (it * 1000).toInt()) }
        fr?.let { o.put("", (it * 1000).toInt()) }
        rl?.let { o.put("", (it * 1000).toInt()) }
        rr?.let { o.put("rr", (it * 1000).toInt()) }
        if (tpmsW) o.put("", 1)
        /**
         * The closure mask is sent only when something is open.
         */
        if (doorO) o.put("", encodeDoorMask(doorL))

        if (raw.currentLat != null && raw.currentLon != null) {
            // Coordinates are sent as integers in units of 1e-5 degree, about a metre: 37.566535
            // becomes 3756654. The bearing is truncated to whole degrees.
            o.put("", kotlin.math.round(raw.currentLat * 100000.0).toInt())
            o.put("", kotlin.math.round(raw.currentLon * 100000.0).toInt())
            o.put("", raw.currentBearingDeg.toInt())
        }

        o.put("", if (s.soundEnabled) 1 else 0)
        o.put("", s.overspeedFlashMode.ordinal)
        /**
         * A non-blank custom persona ID, lowercased, replaces the preset name in the same key; the
         * decoder tells them apart by matching preset names.
         */
        val personaId = s.customPersonaId.trim().lowercase(Locale.ROOT)
        o.put("", if (personaId.isBlank()) s.aiPersona.name else personaId)
        o.put("", s.dualAudioTarget.name)

        /**
         * Slow-changing metadata is sent only when includeStaticMeta is set, keeping ordinary
         * packets smaller.
         */
        if (input.includeStaticMeta) {
            o.put("", s.teslaCarModel.name)
            o.put("cc", s.teslaCarColor.name)
            o.put("", s.tirePressureUnit.name)
            o.put("", s.clusterThemeMode.name)
            o.put("", s.clusterWakeTrigger.name)
            if (input.wrapCacheReady) o.put("", input.cachedWrapId)
            val otaInfo = input.latestOtaInfo
            // The advertised OTA code is the higher of the latest known release and the running
            // app; the name follows the release only when its code is at least the running one, so
            // an older release never replaces the current name.
            val txOtaCode = maxOf(otaInfo?.versionCode ?: 0, input.currentAppVersionCode)
            val txOtaName = if (otaInfo != null && otaInfo.versionCode >= input.currentAppVersionCode) otaInfo.versionName else input.currentAppVersionName
            val txOtaForce = otaInfo?.forceUpdate == true
            o.put("", txOtaCode)
            o.put("", txOtaName.take(16))
            if (txOtaForce) o.put("", 1)

            // SOH 폴백: 연결된 TeslaMate → 입력 TeslaMate → 배터리%/주행가능거리 비율로 추정
            var computedSoh: Double? = tm?.batteryHealthPct
                ?: input.tm?.batteryHealthPct
                ?: run {
                    // Derives health from range and percent. With 80 % and 400 km, 400 × 100 / 80
                    // = 500 km full range; against a 550 km setting that is 90.9 %, sent as 90.9.
                    // It needs 15..100 %, at least 30 km and a setting of at least 200 km, and the
                    // ratio is clamped to 50..100.
                    val b = bat; val r = rng
                    if (b != null && r != null && b in 15..100 && r >= 30 && s.fullChargeRangeKm >= 200) {
                        val usabCalc = kotlin.math.round(r * 100.0 / b).toInt().coerceIn(100, 1000)
                        (usabCalc.toDouble() / s.fullChargeRangeKm * 100.0).coerceIn(50.0, 100.0)
                    } else null
                }
            computedSoh?.let { o.put("", kotlin.math.round(it * 10) / 10.0) }

            // Trip and cost figures prefer the connected TeslaMate snapshot but fall back to
            // input.tm even when it is not connected.
            val txMonthCost = tm?.monthChargeCost ?: input.tm?.monthChargeCost
            val txLastDist = tm?.lastDriveDistanceKm ?: input.tm?.lastDriveDistanceKm
            val txLastWh = tm?.lastDriveWhPerKm ?: input.tm?.lastDriveWhPerKm
            txMonthCost?.let { o.put("", it) }
            txLastDist?.let { o.put("", kotlin.math.round(it * 10) / 10.0) }
            txLastWh?.let { o.put("", kotlin.math.round(it).toInt()) }
            tm?.geofence?.takeIf { it.isNotBlank() }?.let { o.put("", it.take(12)) }
        }
        if (tm?.hasColdBatteryLock == true) {
            o.put("", 1)
        }

        /**
         * Charging counts when the resolved charger power is positive or TeslaMate reports
         * charging.
         */
        val isChargingNow = (chgKw != null && chgKw > 0) || tm?.isCharging == true
        /**
         * Fresh live BLE data takes over door and ignition state; otherwise the merged door flag
         * and TeslaMate ignition are used.
         */
        val liveDoorOpen = if (input.bleLive.isLiveFresh) {
            raw.anyDoorOrTrunkOpen || input.bleLive.anyDoorOrTrunkOpen
        } else {
            doorO
        }
        val liveVehicleOn = if (input.bleLive.isLiveFresh) {
            input.bleLive.isVehicleIgnitionOn
        } else {
            tm?.isVehicleIgnitionOn() == true
        }
        /**
         * Charging, simulation, mock mode, a gear other than P or a positive speed always wake the
         * cluster; BLE_CONNECTION also wakes on any fresh live data, while TESLA_UNLOCK_OR_SCREEN
         * also wakes on an open closure or a vehicle-on signal.
         */
        val autoIgnitionOn = when (s.clusterWakeTrigger) {
            ClusterWakeTrigger.BLE_CONNECTION -> isChargingNow ||
                raw.simulated || input.mockActive || input.bleLive.isLiveFresh || gear != Gear.P || speed > 0
            ClusterWakeTrigger.TESLA_UNLOCK_OR_SCREEN -> isChargingNow ||
                raw.simulated || input.mockActive || liveDoorOpen || liveVehicleOn || gear != Gear.P || speed > 0
        }
        val remoteIgOverride = input.remoteIgOverride
        /**
         * A non-null remote override replaces the automatic result.
         */
        val ignitionOn = remoteIgOverride ?: autoIgnitionOn
        o.put("", if (ignitionOn) 1 else 0)
        /**
         * A forced-off override also sets a separate flag, which decodeTelemetry reports as
         * explicitIgnitionOff so the receiver can tell it from an automatic off.
         */
        if (remoteIgOverride == false) {
            o.put("", 1)
        }

        o.put("", input.eventSeq)

        /**
         * The budget is the MTU minus 5, clamped to 180..480 bytes: the default 512 gives 480, 247
         * gives 242 and 100 gives 180.
         */
        val maxBytes = (input.mtu - 5).coerceIn(180, 480)
        var bytes = o.toString().toByteArray(Charsets.UTF_8)
        if (bytes.size > maxBytes) {
            // drop optional keys one by one until the payload fits
            for (k in listOf("", "", "", "", "", "", "", "", "", "", "ww", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "cc", "", "", "")) {
                if (o.has(k)) {
                    o.remove(k)
                    bytes = o.toString().toByteArray(Charsets.UTF_8)
                    if (bytes.size <= maxBytes) break
                }
            }
        }
        return bytes
    }

    /**
     * Parses telemetry JSON into a snapshot, a TeslaMate view and optional settings; empty input
     * or any parse error yields null. Position, bearing, charge limit, hazard pins and the
     * TeslaMate health, trip, cost and geofence fields fall back to prevSnapshot or prevTeslaMate
     * when their key is absent, while other missing fields become null or defaults.
     */
    fun decodeTelemetry(bytes: ByteArray, prevTeslaMate: TeslaMateSnapshot? = null, prevSnapshot: InstrumentSnapshot? = null): DecodedTelemetry? {
        if (bytes.isEmpty()) return null
        return runCatching {
            val o = JSONObject(String(bytes, Charsets.UTF_8))
            val hasIg = o.optInt("", 0) == 1
            val hasIgWithheld = o.optInt("", 0) == 1
            val eventSeq = o.optInt("", -1)
            val otaCode = o.optInt("", 0)
            val otaName = o.optString("", "").ifBlank { if (otaCode > 0) "" + otaCode else "" }
            val otaForce = o.optInt("", 0) == 1
            // An unknown or missing gear name decodes as P, and an unknown alert state decodes as
            // NORMAL.
            val gearParsed = Gear.entries.firstOrNull { g -> g.name == o.optString("") } ?: Gear.P
            val batteryPct = if (o.has("")) o.optInt("") else null
            val rangeKm = if (o.has("")) o.optInt("") else null
            val odoKm = if (o.has("")) o.optInt("") else null
            // Charger power, energy and minutes keep only positive values, so zeros decode as
            // null; power in the snapshot likewise drops non-positive values.
            val chargerKw = if (o.has("")) o.optInt("").takeIf { it > 0 } else null
            val chargeKwh = if (o.has("")) o.optDouble("").takeIf { !it.isNaN() && it > 0.0 } else null
            val chargeMin = if (o.has("")) o.optInt("").takeIf { it > 0 } else null
            val snap = InstrumentSnapshot(
                speedKmh = o.optInt("", 0),
                gear = gearParsed,
                powerKw = o.optInt("", -1).takeIf { it > 0 },
                alertState = AlertState.entries.firstOrNull { a -> a.name == o.optString("") } ?: AlertState.NORMAL,
                speedLimitKmh = if (o.has("")) o.optInt("") else null,
                batteryPercent = batteryPct,
                estimatedRangeKm = rangeKm,
                odometerKm = odoKm,
                teslaConnected = true,
                gpsValid = true,
                chargeLimitPct = if (o.has("")) o.optInt("").takeIf { it in 50..100 } else prevSnapshot?.chargeLimitPct,
                chargerPowerKw = chargerKw,
                chargeEnergyAddedKwh = chargeKwh,
                chargeMinutesRemaining = chargeMin,
                dogModeActive = o.optInt("", 0) == 1,
                tpmsFlBar = decodeTpms(o, ""),
                tpmsFrBar = decodeTpms(o, ""),
                tpmsRlBar = decodeTpms(o, ""),
                tpmsRrBar = decodeTpms(o, "rr"),
                tpmsWarning = o.optInt("", 0) == 1,
                openClosuresLabel = decodeDoorMaskToLabel(o.optInt("", 0)) ?: o.optString("", "").takeIf { it.isNotBlank() },
                anyDoorOrTrunkOpen = o.optInt("", 0) > 0 || o.optString("", "").isNotBlank(),
                insideTempC = if (o.has("")) o.optInt("").toDouble() else null,
                outsideTempC = if (o.has("")) o.optInt("").toDouble() else null,
                weatherLabel = o.optString("", "").takeIf { it.isNotBlank() },
                destWeatherLabel = o.optString("", "").takeIf { it.isNotBlank() },
                destWeatherTempC = if (o.has("")) o.optDouble("") else null,
                mediaTitle = o.optString("", "").takeIf { it.isNotBlank() },
                mediaArtist = o.optString("", "").takeIf { it.isNotBlank() },
                facilityName = o.optString("", "").takeIf { it.isNotBlank() },
                remainingDistanceM = if (o.has("")) o.optInt("") else null,
                currentLat = if (o.has("")) o.optInt("") / 100000.0 else prevSnapshot?.currentLat,
                currentLon = if (o.has("")) o.optInt("") / 100000.0 else prevSnapshot?.currentLon,
                currentBearingDeg = if (o.has("")) o.optInt("").toFloat() else (prevSnapshot?.currentBearingDeg ?: 0f),
                routeTrafficSegments = if (o.has(""))
                    decodeCompactRoute(o.optString("", ""))
                else if (o.optString("", "").isNotBlank()) {
                    // With no route key, previous segments are kept only when the other text field
                    // tested here is non-blank; otherwise the route is cleared.
                    prevSnapshot?.routeTrafficSegments ?: emptyList()
                } else emptyList(),
                routeArrivalBatteryPct = if (o.has("")) o.optInt("") else null,
                nextTbtManeuver = o.optString("", "").takeIf { it.isNotBlank() },
                nextTbtDistanceM = if (o.has("")) o.optInt("") else null,
                contextAlertMsg = o.optString("", "").takeIf { it.isNotBlank() },
                signalState = o.optString("", "").uppercase(Locale.ROOT).let {
                    // Reverses the one-letter signal code from encodeTelemetry; any other letter
                    // gives null.
                    when (it) { "G" -> "GREEN"; "R" -> "RED"; "Y" -> "YELLOW"; "L" -> "LEFT"; else -> null }
                },
                signalRemainSec = if (o.has("ssec")) o.optInt("ssec").takeIf { it > 0 } else null,
                weatherFx = o.optString("", "").uppercase(Locale.ROOT).let {
                    // One-letter weather effect codes map back to effect names; unknown letters
                    // give no effect.
                    when (it) { "D" -> "RUDOLPH"; "T" -> "THUNDER"; "R" -> "RAIN"; "S" -> "SNOW"; "W" -> "WIND"; "A" -> "AUTUMN"; "C" -> "CHERRY"; else -> null }
                },
                testVoiceCue = o.optString("", "").takeIf { it.isNotBlank() },
                tpegAlertType = o.optString("", "").takeIf { it.isNotBlank() },
                tpegAlertDistM = if (o.has("")) o.optInt("") else null,
                tpegAlertMsg = o.optString("", "").takeIf { it.isNotBlank() },
                sectionSpeedActive = o.optInt("", 0) == 1,
                sectionAvgSpeedKmh = if (o.has("")) o.optInt("") else null,
                sectionRemainM = if (o.has("srem")) o.optInt("srem") else null,
                sectionRemainSec = if (o.has("")) o.optInt("").takeIf { it >= 0 } else null,
                sectionLimitKmh = if (o.has("slim")) o.optInt("slim") else null,
                sectionProgress = if (o.has("")) (o.optInt("") / 100f).coerceIn(0f, 1f) else 0f,
                routeDestination = o.optString("", "").takeIf { it.isNotBlank() },
                routeDistanceKm = if (o.has("")) o.optDouble("") else null,
                routeMinutesToArrival = if (o.has("")) o.optInt("") else null,
                tbtManeuver = o.optString("", "").takeIf { it.isNotBlank() },
                tbtDistanceM = if (o.has("")) o.optInt("") else null,
                tbtRoadName = o.optString("", "").takeIf { it.isNotBlank() },
                tbtLanes = o.optString("", "").takeIf { it.isNotBlank() },
                weatherWarn = o.optString("ww", "").takeIf { it.isNotBlank() },
                trafficBar = o.optString("", "").takeIf { it.isNotBlank() },
                mapHazardPins = if (o.has("")) decodeCompactHazardPins(o.optString("", "")) else (prevSnapshot?.mapHazardPins ?: emptyList()),
                contextAlertType = o.optString("", "").takeIf { it.isNotBlank() },
            )
            // A cold battery lock is carried as a battery level one above the usable level.
            val coldLock = o.optInt("", 0) == 1
            // TeslaMate view built from the same packet; charging state is "Charging" only for a
            // positive charger power, and health, trip, cost and geofence keep the previous values
            // when their keys are absent.
            val tm = TeslaMateSnapshot(
                connected = true,
                geofence = if (o.has("")) o.optString("", "").takeIf { it.isNotBlank() } else prevTeslaMate?.geofence,
                batteryLevel = if (coldLock && batteryPct != null) batteryPct + 1 else batteryPct,
                usableBatteryLevel = batteryPct,
                ratedRangeKm = rangeKm,
                odometerKm = odoKm,
                chargingState = if (chargerKw != null && chargerKw > 0) "Charging" else null,
                chargerPowerKw = chargerKw,
                chargeEnergyAddedKwh = chargeKwh,
                timeToFullMinutes = chargeMin,
                batteryHealthPct = if (o.has("")) o.optDouble("") else prevTeslaMate?.batteryHealthPct,
                lastDriveDistanceKm = if (o.has("")) o.optDouble("") else prevTeslaMate?.lastDriveDistanceKm,
                lastDriveWhPerKm = if (o.has("")) o.optDouble("") else prevTeslaMate?.lastDriveWhPerKm,
                monthChargeCost = if (o.has("")) o.optInt("") else prevTeslaMate?.monthChargeCost,
            )
            // Each static setting decodes to null when its key is absent or names no known entry,
            // so absent and unknown values look the same to the caller.
            val cm = if (o.has("")) TeslaCarModel.entries.firstOrNull { it.name == o.optString("") } else null
            val cc = if (o.has("cc")) TeslaCarColor.entries.firstOrNull { it.name == o.optString("cc") } else null
            val tpu = if (o.has("")) TirePressureUnit.entries.firstOrNull { it.name == o.optString("") } else null
            val dat = if (o.has("")) DualAudioTarget.entries.firstOrNull { it.name == o.optString("") } else null
            val thm = if (o.has("")) ClusterThemeMode.entries.firstOrNull { it.name == o.optString("") } else null
            val cwt = if (o.has("")) ClusterWakeTrigger.entries.firstOrNull { it.name == o.optString("") } else null
            // Ordinals outside the enum range give null through getOrNull.
            val amt = if (o.has("")) AmbientFullscreenTarget.entries.getOrNull(o.optInt("", -1)) else null
            // A present flag is true only for 1; its default of 1 applies only when the stored
            // value cannot be read as an int.
            val dogfs = if (o.has("")) o.optInt("", 1) == 1 else null
            val cfs = if (o.has("")) o.optInt("", 1) == 1 else null
            val snd = if (o.has("")) o.optInt("", 1) == 1 else null
            val apStr = o.optString("", "").trim()
            // A string matching a preset name sets ap; an unknown non-blank string becomes a
            // lowercased custom persona ID, with aiPersona falling back to DEFAULT.
            val ap = AiPersona.entries.firstOrNull { it.name == apStr }
            // Raw string only when not a known preset
            val cap = when {
                !o.has("") -> null
                ap != null -> ""
                apStr.isNotBlank() -> apStr.lowercase(Locale.ROOT)
                else -> ""
            }
            DecodedTelemetry(
                snapshot = snap,
                teslaMate = tm,
                rawIgnitionOn = hasIg,
                explicitIgnitionOff = hasIgWithheld,
                eventSeq = eventSeq,
                carModel = cm,
                carColor = cc,
                tpmsUnit = tpu,
                audioTarget = dat,
                themeMode = thm,
                wakeTrigger = cwt,
                soundEnabled = snd,
                otaVersionCode = otaCode,
                otaVersionName = otaName,
                otaForceUpdate = otaForce,
                hasWrapId = o.has(""),
                wrapId = o.optString("", ""),
                ambientFullscreenTarget = amt,
                dogModeFullscreenEnabled = dogfs,
                chargingFullscreenEnabled = cfs,
                aiPersona = ap ?: if (cap.isNullOrBlank()) null else AiPersona.DEFAULT,
                customPersonaId = cap,
                overspeedFlashMode = if (o.has("")) OverspeedFlashMode.entries.getOrNull(o.optInt("", -1)) else null,
            )
        }.getOrNull()
    }

    /**
     * Reads a tyre pressure in either scale: values of 100 or more are thousandths of a bar (2900
     * gives 2.9), smaller ones tenths (29 gives 2.9). A missing key gives null.
     */
    private fun decodeTpms(o: JSONObject, key: String): Float? {
        if (!o.has(key)) return null
        val v = o.optInt(key).toFloat()
        return if (v >= 100) v / 1000f else v / 10f
    }

    /**
     * Flattens traffic segments into level-tagged points and writes the first point in absolute
     * units of 1e-4 degree with its level, then each later point as level plus a lat,lon delta
     * from the previous one. Points at 37.5000,127.0000 and 37.5012,126.9990 give a head of
     * 375000,1270000 and a second term ending in 12,-10. Fewer than two points give an empty
     * string.
     */
    fun encodeCompactRoute(
        segments: List<RouteTrafficSegment>,
        maxPoints: Int = 22,
        curLat: Double? = null,
        curLon: Double? = null,
    ): String {
        val flat = mutableListOf<Triple<String, Double, Double>>()
        for (seg in segments) {
            val lv = when (seg.level.uppercase(Locale.ROOT)) {
                "" -> ""
                "" -> ""
                else -> ""
            }
            // Every coordinate takes its segment's level, so level changes fall on segment
            // boundaries.
            for (p in seg.coords) flat.add(Triple(lv, p.first, p.second))
        }
        if (flat.size < 2) return ""
        // Routes within maxPoints are sent whole; with a car position they are thinned around the
        // car, otherwise by even index spacing: 43 points into 22 gives a step of 2.0 and indices
        // 0, 2, ..., 42, keeping both ends.
        val pts = when {
            flat.size <= maxPoints -> flat
            curLat != null && curLon != null -> sampleRouteAroundCar(flat, maxPoints, curLat, curLon)
            else -> {
                val out = ArrayList<Triple<String, Double, Double>>(maxPoints)
                val step = (flat.size - 1).toDouble() / (maxPoints - 1)
                for (i in 0 until maxPoints) out.add(flat[(i * step).toInt().coerceIn(0, flat.lastIndex)])
                out
            }
        }
        // Deltas are taken between already-rounded values, so summing them in decodeCompactRoute
        // reproduces each rounded point exactly without drift.
        var pla = kotlin.math.round(pts[0].second * 10000.0).toInt()
        var plo = kotlin.math.round(pts[0].third * 10000.0).toInt()
        val sb = StringBuilder(140)
        sb.append(pla).append(',').append(plo).append('|').append(pts[0].first)
        for (i in 1 until pts.size) {
            val p = pts[i]
            val la = kotlin.math.round(p.second * 10000.0).toInt()
            val lo = kotlin.math.round(p.third * 10000.0).toInt()
            sb.append(';').append(p.first).append(la - pla).append(',').append(lo - plo)
            pla = la; plo = lo
        }
        return sb.toString()
    }

    /** 차 주변 구간(후방 ~80m, 전방 ~1.8km)은 Douglas–Peucker 로 모양을 보존해 남기고,
     *  그 너머 경로는 몇 개의 점으로만 남긴다. */
    internal fun sampleRouteAroundCar(
        flat: List<Triple<String, Double, Double>>,
        maxPoints: Int,
        curLat: Double,
        curLon: Double,
    ): List<Triple<String, Double, Double>> {
        // Distances use a flat-earth approximation of 111320 m per degree, with longitude scaled
        // by cos(latitude); the cosine is floored at 0.2 so longitude spans are not squeezed to
        // nothing near the poles.
        val cosLat = kotlin.math.cos(Math.toRadians(curLat)).coerceAtLeast(0.2)
        fun distM(a: Triple<String, Double, Double>, b: Triple<String, Double, Double>): Double {
            val dy = (a.second - b.second) * 111320.0
            val dx = (a.third - b.third) * 111320.0 * cosLat
            return kotlin.math.sqrt(dx * dx + dy * dy)
        }
        // Distance in metres from p to segment a–b with a as origin; the projection is clamped to
        // the segment, and a near-zero-length segment falls back to the distance from a.
        fun perp(p: Triple<String, Double, Double>, a: Triple<String, Double, Double>, b: Triple<String, Double, Double>): Double {
            val ax = 0.0; val ay = 0.0
            val bx = (b.third - a.third) * 111320.0 * cosLat
            val by = (b.second - a.second) * 111320.0
            val px = (p.third - a.third) * 111320.0 * cosLat
            val py = (p.second - a.second) * 111320.0
            val len2 = bx * bx + by * by
            if (len2 < 1e-6) return kotlin.math.hypot(px - ax, py - ay)
            val t = ((px * bx + py * by) / len2).coerceIn(0.0, 1.0)
            return kotlin.math.hypot(px - t * bx, py - t * by)
        }
        val car = Triple("", curLat, curLon)
        // The window is anchored at the route point nearest the car.
        val ci = flat.indices.minBy { distM(flat[it], car) }
        var s = ci
        var acc = 0.0
        // Walks back until at least 80 m is covered and forward until 1800 m, so each end may
        // overshoot by one step.
        while (s > 0 && acc < 80.0) { acc += distM(flat[s], flat[s - 1]); s-- }
        var e = ci
        acc = 0.0
        while (e < flat.lastIndex && acc < 1800.0) { acc += distM(flat[e], flat[e + 1]); e++ }
        // A far tail exists only when the forward walk stopped before the route end. It gets
        // min(5, maxPoints / 4) points, 5 for 22 and 2 for 8, and the near window gets the rest,
        // at least 2.
        val farTail = e < flat.lastIndex
        val farBudget = if (farTail) kotlin.math.min(5, maxPoints / 4) else 0
        val nearBudget = (maxPoints - farBudget).coerceAtLeast(2)
        val window = flat.subList(s, e + 1)
        // Iterative Douglas–Peucker over the window: both ends are kept, and for each pending span
        // the point farthest from its chord is kept and split on if that distance exceeds tolM.
        // Returns kept window indices in ascending order.
        fun dpKeep(tolM: Double): List<Int> {
            val keep = BooleanArray(window.size)
            keep[0] = true; keep[window.lastIndex] = true
            val stack = ArrayDeque<Pair<Int, Int>>()
            stack.add(0 to window.lastIndex)
            while (stack.isNotEmpty()) {
                val (a, b) = stack.removeLast()
                var best = 0.0; var bi = -1
                for (i in a + 1 until b) {
                    val d = perp(window[i], window[a], window[b])
                    if (d > best) { best = d; bi = i }
                }
                if (bi >= 0 && best > tolM) { keep[bi] = true; stack.add(a to bi); stack.add(bi to b) }
            }
            return keep.indices.filter { keep[it] }
        }
        // Tolerance grows from 4 m up to 120 m until the kept count fits the near budget.
        var pick = dpKeep(4.0)
        for (tol in listOf(8.0, 14.0, 24.0, 40.0, 70.0, 120.0)) {
            if (pick.size <= nearBudget) break
            pick = dpKeep(tol)
        }
        // If even 120 m keeps too many points, indices are spread evenly over the window instead,
        // with duplicates removed.
        if (pick.size > nearBudget) {
            val out = ArrayList<Int>()
            val step = (window.size - 1).toDouble() / (nearBudget - 1)
            for (i in 0 until nearBudget) out.add((i * step).toInt().coerceIn(0, window.lastIndex))
            pick = out.distinct()
        }
        val res = ArrayList<Triple<String, Double, Double>>(maxPoints)
        pick.forEach { res.add(window[it]) }
        // Tail points are spread evenly after the window, and the last is always the route end:
        // with tStart 30, 50 points and a budget of 5, indices 33, 37, 41, 45 and 49.
        if (farBudget > 0) {
            val tStart = e + 1
            val n = flat.size - tStart
            for (i in 1..farBudget) {
                val idx = (tStart + (n - 1).toDouble() * i / farBudget).toInt()
                res.add(flat[idx.coerceIn(tStart, flat.lastIndex)])
            }
        }
        // distinct drops repeated points, so the result can be shorter than maxPoints.
        return res.distinct()
    }

    /**
     * Rebuilds segments from encodeCompactRoute text. A blank string, a missing or malformed head
     * or any number parse error gives an empty list.
     */
    fun decodeCompactRoute(encoded: String): List<RouteTrafficSegment> {
        if (encoded.isBlank()) return emptyList()
        return runCatching {
            val sep = encoded.indexOf('|')
            if (sep <= 0) return emptyList()
            val first = encoded.substring(0, sep).split(',')
            if (first.size != 2) return emptyList()
            var la = first[0].toInt(); var lo = first[1].toInt()
            val terms = encoded.substring(sep + 1).split(*charArrayOf())
            if (terms.isEmpty()) return emptyList()
            val segments = mutableListOf<RouteTrafficSegment>()
            var curLevel = terms[0].take(1).ifBlank { "" }
            var coords = mutableListOf<Pair<Double, Double>>(la / 10000.0 to lo / 10000.0)
            for (i in 1 until terms.size) {
                val term = terms[i]
                // Terms too short to hold a level, a digit, a comma and a digit, or with no comma
                // after the level, are skipped.
                if (term.length < 4) continue
                val lv = term.substring(0, 1)
                val comma = term.indexOf(',', 1)
                if (comma <= 1) continue
                la += term.substring(1, comma).toInt()
                lo += term.substring(comma + 1).toInt()
                val latLon = (la / 10000.0) to (lo / 10000.0)
                // On a level change the boundary point closes the current segment and also starts
                // the next, so adjacent segments share an endpoint.
                if (lv != curLevel) {
                    coords.add(latLon)
                    segments.add(RouteTrafficSegment(level = curLevel, coords = coords))
                    curLevel = lv
                    coords = mutableListOf(latLon)
                } else {
                    coords.add(latLon)
                }
            }
            // A final run with a single point is dropped, since a segment needs at least two.
            if (coords.size >= 2) segments.add(RouteTrafficSegment(level = curLevel, coords = coords))
            segments
        }.getOrElse { emptyList() }
    }

    /**
     * Writes up to maxPins pins as kind,label,lat,lon terms joined by semicolons, with coordinates
     * in units of 1e-4 degree. With a car position the nearest pins are kept, ranked by squared
     * degree difference without longitude scaling; otherwise input order is kept.
     */
    fun encodeCompactHazardPins(
        pins: List<MapHazardPin>,
        curLat: Double?,
        curLon: Double?,
        maxPins: Int = 4,
    ): String {
        if (pins.isEmpty()) return ""
        val sorted = if (curLat != null && curLon != null) {
            pins.sortedBy { (it.lat - curLat) * (it.lat - curLat) + (it.lon - curLon) * (it.lon - curLon) }
        } else pins
        return sorted.take(maxPins).joinToString(";") { p ->
            val k = when (p.kind.uppercase(Locale.ROOT)) {
                "SCHOOL" -> ""
                "SECTION" -> ""
                "ACCIDENT" -> ""
                "BUS_LANE" -> ""
                "FOG" -> ""
                "BUMP" -> ""
                "REST" -> ""
                "CURVE" -> ""
                "FLOOD" -> ""
                "SLOPE" -> ""
                "CONSTRUCTION" -> ""
                "PARKING_CAM" -> ""
                "DROWSY" -> ""
                "FREEZE" -> ""
                else -> ""
            }
            val la = kotlin.math.round(p.lat * 10000.0).toInt()
            val lo = kotlin.math.round(p.lon * 10000.0).toInt()
            // Semicolons and commas are stripped from the label so it cannot break the term or
            // field separators, then it is cut to 4 characters.
            val lbl = p.label.replace(";", "").replace(",", "").take(4)
            "$k,$lbl,$la,$lo"
        }
    }

    /**
     * Builds a route packet for the GATT link, returning null when there is neither route nor
     * pins.
     */
    fun encodeRoutePacket(
        segments: List<RouteTrafficSegment>,
        pins: List<MapHazardPin>,
        curLat: Double?,
        curLon: Double?,
        mtu: Int = 247,
    ): ByteArray? {
        if (segments.isEmpty() && pins.isEmpty()) return null
        // The budget is the MTU minus 5 clamped to 160..480, so the default 247 gives 242 bytes.
        val maxBytes = (mtu - 5).coerceIn(160, 480)
        // MTU 를 넘으면 경로 점 수와 핀 수를 단계적으로 줄여 다시 시도한다
        val attempts = listOf(64 to 3, 52 to 3, 42 to 3, 34 to 2, 28 to 2, 22 to 2, 18 to 1, 14 to 1, 10 to 1, 8 to 0)
        // Each attempt re-encodes with fewer route points and pins, from 64 points and 3 pins down
        // to 8 points and none; the first packet within budget is returned, and if even the last
        // is too big the result is null.
        for ((ptCap, pinCap) in attempts) {
            val json = JSONObject().apply {
                put("", "")
                val rp = encodeCompactRoute(segments, maxPoints = ptCap, curLat = curLat, curLon = curLon)
                // Empty encodings are left out instead of being sent as empty values.
                if (rp.isNotEmpty()) put("", rp)
                val hp = encodeCompactHazardPins(pins, curLat = curLat, curLon = curLon, maxPins = pinCap)
                if (hp.isNotEmpty()) put("", hp)
            }
            val bytes = json.toString().toByteArray(Charsets.UTF_8)
            if (bytes.size <= maxBytes) return bytes
        }
        return null
    }

    /**
     * Result of decodeRoutePacket; each list is empty when its part was missing or unreadable.
     */
    data class DecodedRoutePacket(
        val routeTrafficSegments: List<RouteTrafficSegment>,
        val mapHazardPins: List<MapHazardPin>,
    )

    /**
     * Returns null when the text fails the type checks or is not valid JSON; missing route or pin
     * fields decode to empty lists.
     */
    fun decodeRoutePacket(bytes: ByteArray): DecodedRoutePacket? {
        return runCatching {
            val s = String(bytes, Charsets.UTF_8)
            if (!s.contains("")) return null
            val o = JSONObject(s)
            if (o.optString("", "") != "") return null
            val segs = decodeCompactRoute(o.optString("", ""))
            val pins = decodeCompactHazardPins(o.optString("", ""))
            DecodedRoutePacket(segs, pins)
        }.getOrNull()
    }

    /**
     * Parses pins written by encodeCompactHazardPins. Terms with fewer than four fields or
     * non-integer coordinates are skipped, and unknown kind letters decode as CAMERA.
     */
    fun decodeCompactHazardPins(encoded: String): List<MapHazardPin> {
        if (encoded.isBlank()) return emptyList()
        val out = mutableListOf<MapHazardPin>()
        for (term in encoded.split(*charArrayOf())) {
            val parts = term.split(',')
            if (parts.size < 4) continue
            val kind = when (parts[0].uppercase(Locale.ROOT)) {
                "K" -> "SCHOOL"
                "S" -> "SECTION"
                "A" -> "ACCIDENT"
                "U" -> "BUS_LANE"
                "G" -> ""
                "B" -> "BUMP"
                "R" -> "REST"
                "V" -> "CURVE"
                "D" -> "FLOOD"
                "L" -> "SLOPE"
                "W" -> "CONSTRUCTION"
                "P" -> "PARKING_CAM"
                "Z" -> "DROWSY"
                "F" -> "FREEZE"
                else -> "CAMERA"
            }
            val la = parts[2].toIntOrNull() ?: continue
            val lo = parts[3].toIntOrNull() ?: continue
            // The pin ID comes from the rounded coordinates, so two pins at the same spot share an
            // ID.
            out.add(
                MapHazardPin(
                    id = "${la}_$lo",
                    kind = kind,
                    lat = la / 10000.0,
                    lon = lo / 10000.0,
                    label = parts[1],
                )
            )
        }
        return out
    }
}
