/*
 * Decodes a protobuf-style car server response into one VehicleTelemetrySnapshot for the cluster
 * display. The private parser first reads the top-level fields with readFields, builds a status
 * summary from field 1, and returns early with only a diagnostic marker when VehicleData (field 2)
 * is absent. Otherwise each known VehicleData sub-message (charge, climate, drive, location,
 * closures, tire pressure, media) is decoded in turn into local variables, which are converted to
 * metric units and range-checked. All locals are then passed positionally to the snapshot
 * constructor, and the climate block must run before the closures block because both write
 * dogModeActive.
 */
package kr.velvabex.cluster.vehicle

import kr.velvabex.cluster.core.model.Gear
import kotlin.math.roundToInt

object TeslaTelemetryProto {

    /**
     * 응답 구조: 1=ActionStatus{1: 상태 코드, 2: {1: 사유 문자열}}
     *          2=VehicleData{3: 충전, 4: 공조, 5: 주행, 8: 위치, 9: 개폐, 19: 타이어 공기압, 20: 미디어}
     */
    private fun parseCarServerResponse(responseBytes: ByteArray): VehicleTelemetrySnapshot {
        val resp = readFields(responseBytes)

        // Builds a short text such as "status=3 (reason)"; a missing status code reads as 0, a
        // missing reason drops the parenthesised part, and the whole value is null when field 1 is
        // absent.
        val actionInfo: String? = resp[1]?.firstOrNull()?.bytes?.let { a ->
            val actionFields = readFields(a)
            val status = actionFields[1]?.firstOrNull()?.varint ?: 0
            val reason = actionFields[2]?.firstOrNull()?.bytes?.let { r ->
                readFields(r)[1]?.firstOrNull()?.bytes?.let { String(it, Charsets.UTF_8) }
            }
            "status=$status" + (reason?.let { " ($it)" } ?: "")
        }

        // VehicleData가 없으면 진단 문구만 담아 돌려준다.
        val vdBytes = resp[2]?.firstOrNull()?.bytes
            ?: return VehicleTelemetrySnapshot(diagnosticMarker = "VehicleData 없음 (${actionInfo ?: "keys=${resp.keys}"})")
        // When no action info exists either, the diagnostic lists the top-level field numbers that
        // did arrive, e.g. "keys=[1, 3]".
        val vd = readFields(vdBytes)

        // Every value stays null (the markers stay false) unless its sub-message is present and
        // passes the checks below, so the snapshot can tell "not reported" apart from a real
        // value.
        var speedKmh: Int? = null
        var gear: Gear? = null
        var batteryPct: Int? = null
        var rangeKm: Int? = null
        var costPerRpm: Int? = null
        var odometerKm: Int? = null
        var chargeLimitPct: Int? = null
        var chargerPowerKw: Int? = null
        var chargePortOpen: Boolean? = null
        var chargingFlag = false
        var chargingState: Boolean? = null
        var chargeEnergyAddedKwh: Double? = null
        var chargeMinutesRemaining: Int? = null
        var fastChargerPresent: Boolean? = null
        var isSupercharger: Boolean? = null
        var driveStateMarker = false
        var navDestination: String? = null
        var navMinutesToArrival: Int? = null
        var navMilesToArrivalKm: Double? = null
        var navPercentRemainingAtArrival: Int? = null
        var navLatitude: Double? = null
        var navLongitude: Double? = null
        var vehicleLatitude: Double? = null
        var vehicleLongitude: Double? = null
        var vehicleHeadingDeg: Double? = null
        var insideTempC: Double? = null
        var outsideTempC: Double? = null
        var climateOnFlag: Boolean? = null
        var dogModeActive: Boolean? = null
        var tirePressureMarker = false
        var tpmsFlBar: Float? = null
        var tpmsFrBar: Float? = null
        var tpmsRlBar: Float? = null
        var tpmsRrBar: Float? = null
        var tpmsWarningFlag: Boolean? = null
        var closuresStateMarker = false
        var openClosuresLabel: String? = null
        var anyDoorOrTrunkOpen: Boolean? = null
        var anyWindowOpen: Boolean? = null
        var vehicleLocked: Boolean? = null
        var isUserPresent: Boolean? = null
        var centerDisplayOn: Boolean? = null
        var mediaStateMarker = false
        var mediaNowPlayingTitle: String? = null
        var mediaNowPlayingArtist: String? = null

        // vd[3] chargeState
        vd[3]?.firstOrNull()?.bytes?.let { bytes ->
            chargingFlag = true
            val cs = readFields(bytes)
            // Three-way charging result from which sub-fields are present: 4 or 5 gives true, 2,
            // 3, 6 or 7 gives false, and anything else gives null; the checks run in order, so a
            // message with both 5 and 2 still counts as charging.
            val chargingLen = cs[1]?.firstOrNull()?.bytes?.let { state ->
                val sub = readFields(state)
                when {
                    sub.containsKey(5) || sub.containsKey(4) -> true
                    sub.containsKey(2) || sub.containsKey(3) ||
                        sub.containsKey(6) || sub.containsKey(7) -> false
                    else -> null
                }
            }
            // m[115]을 우선 쓰고, 없으면 m[114]를 쓴다.
            batteryPct = (cs[115]?.firstOrNull()?.varint?.toInt()
                ?: cs[114]?.firstOrNull()?.varint?.toInt())
            // m[112], 없거나 0 이하면 m[111]을 마일 단위로 읽어 km로 환산.
            val rangeMiles = cs[112]?.firstOrNull()?.floatVal
                ?.takeIf { it > 0f }
                ?: cs[111]?.firstOrNull()?.floatVal
                    ?.takeIf { it > 0f }
            // Miles to km with rounding, e.g. 200 miles becomes 321.868 and is stored as 322.
            rangeKm = rangeMiles?.let { (it * 1.60934f).roundToInt() }
            // Values outside 1..100, such as 0 or 150, are dropped to null.
            chargeLimitPct = cs[104]?.firstOrNull()?.varint?.toInt()?.takeIf { it in 1..100 }
            // Any non-zero varint is true, zero is false, and an absent field stays null.
            val actualChargerConnected = cs[110]?.firstOrNull()?.varint?.let { it != 0L }
            fastChargerPresent = actualChargerConnected
            // 충전기가 연결된 경우에만 m[125]/m[126] 서브메시지로 슈퍼차저 여부를 추정한다.
            val legacySupercharger = cs[125]?.firstOrNull()?.bytes?.let { region ->
                val mr = readFields(region)
                // Comparing with "== true" turns an absent sub-message into false rather than
                // null.
                mr.containsKey(2)
            } == true
            val legacyMcs = cs[126]?.firstOrNull()?.bytes?.let { port ->
                val cp = readFields(port)
                cp.containsKey(2) || cp.containsKey(3)
            } == true
            // isSupercharger is set only when a charger is reported connected; otherwise it stays
            // null, not false.
            if (actualChargerConnected == true)
                isSupercharger = legacySupercharger || legacyMcs
            // NaN, infinite, zero and negative energy readings are all discarded.
            chargeEnergyAddedKwh = cs[116]?.firstOrNull()?.floatVal
                ?.takeIf { it.isFinite() && it > 0f }
                ?.toDouble()
            val actualChargerPowerKw = cs[119]?.firstOrNull()?.varint?.toInt()
                ?.takeIf { it > 0 }
            val actualChargerVoltage = cs[121]?.firstOrNull()?.varint?.toInt()
                ?.takeIf { it > 0 }
            val chargeCurrentA = cs[122]?.firstOrNull()?.varint?.toInt()
                ?.takeIf { it >= 0 }
            val fastChargerType = cs[134]?.firstOrNull()?.varint?.toInt()
                ?.takeIf { it > 0 }
            val socCurrentBasedPower = cs[142]?.firstOrNull()?.varint?.toInt()
                ?.takeIf { it > 0 }
            val conventionalCurrentBasedPower = cs[123]?.firstOrNull()?.varint?.toInt()
                ?.takeIf { it > 0 }
            // Field 142 wins over field 123, and each is used only when it is positive.
            chargeMinutesRemaining = socCurrentBasedPower ?: conventionalCurrentBasedPower
            // When the presence-based result is null, charging falls back to current above 0, with
            // a missing current counting as 0.
            val charging = chargingLen ?: ((chargeCurrentA ?: 0) > 0)
            // The returned value becomes chargerPowerKw and is then reused by the chargingState
            // fallback below.
            chargerPowerKw = resolveDisplayChargerPowerKw(
                chargeCurrentA?.toDouble(),
                actualChargerPowerKw,
                actualChargerVoltage?.toDouble(),
                fastChargerType,
                actualChargerConnected,
                charging,
            )
            // Unlike the charging flag passed in above, this fallback looks at the resolved power
            // rather than the current, so the two can disagree when the three-way result is null.
            chargingState = chargingLen ?: ((chargerPowerKw ?: 0) > 0)
            chargePortOpen = cs[127]?.firstOrNull()?.varint?.let { it != 0L }
        }
        // vd[4] climateState
        vd[4]?.firstOrNull()?.bytes?.let { bytes ->
            val cs = readFields(bytes)
            // Inside readings must lie in -50..80 °C and outside readings in -50..70 °C; anything
            // else, including NaN, becomes null.
            insideTempC = cs[101]?.firstOrNull()?.floatVal
                ?.takeIf { it.isFinite() && it in -50f..80f }
                ?.toDouble()
            outsideTempC = cs[102]?.firstOrNull()?.floatVal
                ?.takeIf { it.isFinite() && it in -50f..70f }
                ?.toDouble()
            climateOnFlag = cs[110]?.firstOrNull()?.varint?.let { it != 0L }
            // m[33]: 서브메시지에 필드 3이 있거나 varint 값이 2면 Dog Mode로 본다.
            cs[33]?.firstOrNull()?.let { modeReading ->
                val isDogByBytes = modeReading.bytes?.let { readFields(it).containsKey(3) }
                // Field 33 may arrive as a sub-message or as a varint, so both forms are tested;
                // if neither matches, Dog Mode is recorded as false rather than left null.
                val isDogByVarint = modeReading.varint?.let { it == 2L }
                dogModeActive = isDogByBytes == true || isDogByVarint == true
            }
        }
        // vd[5] driveState
        vd[5]?.firstOrNull()?.bytes?.let { bytes ->
            driveStateMarker = true
            val ds = readFields(bytes)
            // m[1] 변속 상태: 필드 2=P/3=R/4=N/5=D
            ds[1]?.firstOrNull()?.bytes?.let { ssBytes ->
                val ss = readFields(ssBytes)
                // The first matching sub-field wins, and no match leaves gear null.
                gear = when {
                    ss.containsKey(2) -> Gear.P
                    ss.containsKey(3) -> Gear.R
                    ss.containsKey(4) -> Gear.N
                    ss.containsKey(5) -> Gear.D
                    else -> null
                }
            }
            // 속도(마일/h): m[106] float, 없으면 m[102] varint.
            val vehicleSpeedMph = ds[106]?.firstOrNull()?.floatVal
                ?: ds[102]?.firstOrNull()?.varint?.toFloat()
            // Negative speeds clamp to 0; e.g. 30 mph becomes 48.28 and is shown as 48.
            speedKmh = vehicleSpeedMph?.let { (it * 1.60934f).roundToInt().coerceAtLeast(0) }
            // Stored as the raw varint with no unit conversion or range check.
            costPerRpm = ds[103]?.firstOrNull()?.varint?.toInt()
            // Zero or absent gives null; otherwise the varint is scaled by 0.0160934, e.g. 10000
            // becomes 160.934 and is stored as 161.
            odometerKm = ds[105]?.firstOrNull()?.varint?.takeIf { it > 0 }
                ?.let { (it * 0.0160934).roundToInt() }
            // m[7]=목적지 이름, m[8]=남은 분, m[9]=남은 마일.
            navDestination = ds[7]?.firstOrNull()?.bytes
                ?.let { String(it, Charsets.UTF_8) }
                ?.trim()?.takeIf { it.isNotBlank() }
            // Negative or non-finite values are dropped; e.g. 12.6 rounds to 13 minutes.
            navMinutesToArrival = ds[8]?.firstOrNull()?.floatVal
                ?.takeIf { it.isFinite() && it >= 0f }
                ?.roundToInt()
            // Kept as an unrounded Double in km, e.g. 10 miles becomes 16.0934.
            navMilesToArrivalKm = ds[9]?.firstOrNull()?.floatVal
                ?.takeIf { it.isFinite() && it >= 0f }
                ?.let { it.toDouble() * 1.60934 }
            // m[11]=도착 시 남은 배터리 %.
            navPercentRemainingAtArrival = ds[11]?.firstOrNull()?.floatVal
                ?.takeIf { it.isFinite() && it in 0f..100f }
                ?.roundToInt()
            // Route location is a nested message with latitude in field 1 and longitude in field
            // 2.
            val routeLocation = ds[12]?.firstOrNull()?.bytes
                ?.let { readFields(it) }
            val routeLat = routeLocation?.get(1)?.firstOrNull()?.coordVal
            val routeLng = routeLocation?.get(2)?.firstOrNull()?.coordVal
            // 목적지 미설정 시 오는 0.0/0.0 좌표는 버린다.
            if (
                routeLat != null && routeLng != null &&
                routeLat in -90.0..90.0 && routeLng in -180.0..180.0 &&
                !(routeLat == 0.0 && routeLng == 0.0)
            ) {
                // Both coordinates are written together, so the destination is never half set.
                navLatitude = routeLat
                navLongitude = routeLng
            }
        }
        // vd[8] 차량 위치와 방향
        vd[8]?.firstOrNull()?.bytes?.let { bytes ->
            val vs = readFields(bytes)
            // Fields 101/102 are preferred, with 106/107 as fallbacks for each coordinate
            // separately.
            val lat = vs[101]?.firstOrNull()?.coordVal ?: vs[106]?.firstOrNull()?.coordVal
            val lng = vs[102]?.firstOrNull()?.coordVal ?: vs[107]?.firstOrNull()?.coordVal
            // 한국 범위 밖 좌표는 버린다.
            if (lat != null && lng != null && lat in 32.0..43.0 && lng in 123.0..133.0) {
                // If either coordinate is missing or out of range, both stay null.
                vehicleLatitude = lat
                vehicleLongitude = lng
            }
            // Heading is taken as a whole-degree varint, and only 0..360 inclusive is kept.
            vehicleHeadingDeg = vs[103]?.firstOrNull()?.varint?.toDouble()
                ?.takeIf { it in 0.0..360.0 }
        }

        // vd[9] closuresState
        vd[9]?.firstOrNull()?.bytes?.let { bytes ->
            closuresStateMarker = true
            val cl = readFields(bytes)
            // Returns false for an absent or zero field, never null, so the door and window
            // results below are always concrete booleans once this sub-message exists.
            fun isFieldTrue(num: Int): Boolean = cl[num]?.firstOrNull()?.varint?.let { it != 0L } == true

            // 101=운전석 문, 102=좌측 뒷문, 103=조수석 문, 104=우측 뒷문,
            // 105=프렁크, 106=트렁크, 107..110=창문
            val fl = isFieldTrue(101)
            val fr = isFieldTrue(102)
            val rl = isFieldTrue(103)
            val rr = isFieldTrue(104)
            val frk = isFieldTrue(105)
            val rk = isFieldTrue(106)
            val anyWin = listOf(107, 108, 109, 110).any { isFieldTrue(it) }

            // The label order is fixed, regardless of field order; e.g. driver door plus trunk
            // gives "운전석 문·트렁크 열림".
            val openParts = buildList {
                if (fl) add("운전석 문")
                if (rl) add("조수석 문")
                if (fr) add("좌측 뒷문")
                if (rr) add("우측 뒷문")
                if (frk) add("프렁크")
                if (rk) add("트렁크")
            }
            anyDoorOrTrunkOpen = openParts.isNotEmpty()
            // No open door, frunk or trunk gives a null label, while anyDoorOrTrunkOpen becomes
            // false.
            openClosuresLabel = openParts.takeIf { it.isNotEmpty() }
                ?.joinToString("·")
                ?.let { "$it 열림" }
            anyWindowOpen = anyWin
            // Unlike the doors, lock and presence stay null when their fields are absent.
            vehicleLocked = cl[113]?.firstOrNull()?.varint?.let { it != 0L }
            isUserPresent = cl[114]?.firstOrNull()?.varint?.let { it != 0L }
            // m[15] 디스플레이 상태: 필드 9가 있으면 Dog Mode, 필드 2~6/9/10 중 하나가 있으면 화면 켜짐.
            cl[15]?.firstOrNull()?.bytes?.let { displayBytes ->
                val display = readFields(displayBytes)
                // Field 9 forces Dog Mode on even if the climate block set it false; fields 1, 5,
                // 7 or 8 only fill in false when the climate block left it null, so the climate
                // reading otherwise wins.
                if (display.containsKey(9)) dogModeActive = true
                else if (dogModeActive == null && (
                    display.containsKey(1) || display.containsKey(5) ||
                        display.containsKey(7) || display.containsKey(8)
                )) {
                    dogModeActive = false
                }
                // Recomputed only when field 15 exists; otherwise centerDisplayOn stays null.
                centerDisplayOn =
                    display.containsKey(2) || display.containsKey(3) ||
                        display.containsKey(4) || display.containsKey(5) ||
                        display.containsKey(6) || display.containsKey(9) ||
                        display.containsKey(10)
            }
        }
        // vd[19] tirePressureState - TPMS 4바퀴
        vd[19]?.firstOrNull()?.bytes?.let { bytes ->
            tirePressureMarker = true
            val tp = readFields(bytes)
            // field2=FL, 3=FR, 4=RL, 5=RR (Bar)
            tpmsFlBar = tp[2]?.firstOrNull()?.floatVal?.takeIf { it in 0.5f..5.0f }
            tpmsFrBar = tp[3]?.firstOrNull()?.floatVal?.takeIf { it in 0.5f..5.0f }
            tpmsRlBar = tp[4]?.firstOrNull()?.floatVal?.takeIf { it in 0.5f..5.0f }
            tpmsRrBar = tp[5]?.firstOrNull()?.floatVal?.takeIf { it in 0.5f..5.0f }
            // 필드 10..17 중 하나라도 0이 아니거나 2.35 bar 미만인 바퀴가 있으면 경고.
            val vendorFlag = (10..17).any { field ->
                tp[field]?.firstOrNull()?.varint?.let { it != 0L } == true
            }
            val lowPressure = listOfNotNull(tpmsFlBar, tpmsFrBar, tpmsRlBar, tpmsRrBar)
                .any { it < 2.35f }
            // The warning is false, not null, once this sub-message is present, even if no
            // pressures were usable.
            tpmsWarningFlag = vendorFlag || lowPressure
        }
        // vd[20] mediaState
        vd[20]?.firstOrNull()?.bytes?.let { bytes ->
            mediaStateMarker = true
            val ms = readFields(bytes)
            // m[3]=아티스트, m[4]=제목
            val artistListStr = ms[3]?.firstOrNull()?.bytes?.let { String(it).trim() }
                ?.takeIf { it.isNotBlank() }
            // Artist and title are trimmed, and blank strings become null.
            val titleStr = ms[4]?.firstOrNull()?.bytes?.let { String(it).trim() }
                ?.takeIf { it.isNotBlank() }
            mediaNowPlayingArtist = artistListStr
            mediaNowPlayingTitle = titleStr
        }
        // 인자는 VehicleTelemetrySnapshot 생성자 순서를 따른다.
        return VehicleTelemetrySnapshot(
            speedKmh,
            gear,
            batteryPct,
            rangeKm,
            costPerRpm,
            odometerKm,
            chargeLimitPct,
            chargerPowerKw,
            chargePortOpen,
            chargingFlag,
            chargingState,
            chargeEnergyAddedKwh,
            chargeMinutesRemaining,
            fastChargerPresent,
            isSupercharger,
            driveStateMarker,
            navDestination,
            navMinutesToArrival,
            navMilesToArrivalKm,
            navPercentRemainingAtArrival,
            navLatitude,
            navLongitude,
            vehicleLatitude,
            vehicleLongitude,
            vehicleHeadingDeg,
            insideTempC,
            outsideTempC,
            climateOnFlag,
            dogModeActive,
            tirePressureMarker,
            tpmsFlBar,
            tpmsFrBar,
            tpmsRlBar,
            tpmsRrBar,
            tpmsWarningFlag,
            closuresStateMarker,
            openClosuresLabel,
            anyDoorOrTrunkOpen,
            anyWindowOpen,
            vehicleLocked,
            isUserPresent,
            centerDisplayOn,
            mediaStateMarker,
            mediaNowPlayingTitle,
            mediaNowPlayingArtist,
        )
    }

}
