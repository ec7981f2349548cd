/*
 * Builds length-prefixed protobuf frames for talking to the vehicle over BLE and reads fields back
 * out of its replies. The session-info request is sent unencrypted and carries only the local
 * public key. Action and vehicle-data requests first hand their encoded Action bytes to
 * session.encryptCommand. The resulting ciphertext and its GCM signature data are then wrapped in
 * a routable message with a fresh random routing address and uuid. Each builder returns the uuid
 * as hex so a reply can be paired with its request, and parseSessionInfoFromRoutable decodes the
 * session info a reply carries.
 */
package kr.velvabex.cluster.vehicle

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import java.util.zip.Inflater
import kotlin.math.abs
import kotlin.math.roundToInt
import kr.velvabex.cluster.core.model.Gear


// This file shows part 1 of 6 of the TeslaTelemetryProto object. This part builds the
// session-info request frame and the encrypted vehicle-action and vehicle-data frames,
// and parses session info out of a routable message. Members it uses that other parts declare:
//   private fun ByteArray.toHex(): String
//   private fun encode(block: Writer.() -> Unit): ByteArray
//   private fun readFields(data: ByteArray): Map<Int, List<FieldVal>>
//   class EncryptedRequestFrame
//   private class FieldVal
//   class SessionInfoData
//   enum class TeslaBleCommand
//   private class Writer
object TeslaTelemetryProto {
    /**
     * 16 * 1024 evaluates to 16384 bytes.
     */
    private const val MAX_INFLATED_PAYLOAD_BYTES = 16 * 1024

    // ── Domain / Category enums ──
    const val DOMAIN_INFOTAINMENT        = 3

    // GetVehicleData 응답 payload 카테고리 필드 번호 (oneof)
    const val CATEGORY_CHARGE_STATE        = 2
    const val CATEGORY_CLIMATE_STATE       = 3
    const val CATEGORY_DRIVE_STATE         = 4
    const val CATEGORY_LOCATION_STATE      = 7
    const val CATEGORY_CLOSURES_STATE      = 8
    const val CATEGORY_TIRE_PRESSURE_STATE = 14
    const val CATEGORY_MEDIA_STATE         = 15

    // RoutableMessage.message_flags
    const val FLAG_ENCRYPT_RESPONSE = 0x2L
    const val FLAG_COMPRESSED_ZLIB = 0x8L
    const val FLAG_SUPPORTS_COMPRESSION_ZLIB = 0x10L

    /**
     * Takes the first field-50 value of the message and renders it as hex, or returns null when
     * field 50 is absent. The builders return the hex of the uuid they write to field 51, so the
     * two strings can be compared.
     */
    fun extractRequestUuidHex(routableBytes: ByteArray): String? {
        val f = readFields(routableBytes)
        return f[50]?.firstOrNull()?.bytes?.toHex()
    }

    fun buildSessionInfoRequestFrame(
        localPubKey65: ByteArray,
    ): Pair<ByteArray, String> {
        // A new SecureRandom is created on each call, so every frame gets its own 16-byte routing
        // address and 16-byte uuid.
        val rand        = SecureRandom()
        val routingAddr = ByteArray(16).also(rand::nextBytes)
        val uuid        = ByteArray(16).also(rand::nextBytes)

        // to_destination(field 6): { domain=INFOTAINMENT(3) }
        val toDest = encode { writeVarint(1, DOMAIN_INFOTAINMENT.toLong()) }

        // from_destination(field 7): { routing_address }
        val fromDest = encode { writeBytes(2, routingAddr) }

        // session_info_request(14): { public_key }
        val reqInfo = encode { writeBytes(1, localPubKey65) }

        // RoutableMessage:
        val routable = encode {
            writeBytes(6, toDest)
            writeBytes(7, fromDest)
            writeBytes(14, reqInfo)
            writeBytes(51, uuid)
        }

        // The caller keeps the returned uuid hex to recognise the reply to this request.
        return TeslaProto.prependLengthHeader(routable) to uuid.toHex()
    }

    fun parseSessionInfoFromRoutable(routableBytes: ByteArray): SessionInfoData? {
        val top = readFields(routableBytes)
        // A reply without field 15 yields null rather than a partially filled SessionInfoData.
        val sessionInfoBytes = top[15]?.firstOrNull()?.bytes ?: return null

        // Fields 2 and 3 are mandatory, and either one missing makes the whole function return
        // null. Fields 1, 4 and 5 default to 0. Field 4 is read as fixed32, and field 5 is read as
        // a varint and narrowed to Int.
        val f = readFields(sessionInfoBytes)
        return SessionInfoData(
            f[1]?.firstOrNull()?.varint ?: 0L,
            f[2]?.firstOrNull()?.bytes ?: return null,
            f[3]?.firstOrNull()?.bytes ?: return null,
            f[4]?.firstOrNull()?.fixed32 ?: 0L,
            (f[5]?.firstOrNull()?.varint ?: 0L).toInt(),
        )
    }

    // ── BLE Encrypted vehicle_action 빌드 ──
    fun buildEncryptedVehicleActionFrame(
        session: TeslaSession,
        command: TeslaBleCommand,
    ): EncryptedRequestFrame {
        // The when is used as an expression over the enum, so adding a TeslaBleCommand constant
        // stops compilation until it is mapped here.
        val innerPayload: ByteArray = when (command) {
            // on → varint(1)=1, off → varint(1)=0
            TeslaBleCommand.CLIMATE_ON       -> encode { writeVarint(1, 1) }
            TeslaBleCommand.CLIMATE_OFF      -> encode { writeVarint(1, 0) }
            // Paired ON/OFF commands share one branch that writes 1 for ON and 0 otherwise, for
            // example DEFROST_OFF becomes varint field 1 = 0.
            TeslaBleCommand.DEFROST_ON,
            TeslaBleCommand.DEFROST_OFF      -> encode { writeVarint(1, if (command == TeslaBleCommand.DEFROST_ON) 1L else 0L) }
            TeslaBleCommand.SENTRY_ON,
            TeslaBleCommand.SENTRY_OFF       -> encode { writeVarint(1, if (command == TeslaBleCommand.SENTRY_ON) 1L else 0L) }
            // Empty payload
            TeslaBleCommand.OPEN_CHARGE_PORT -> ByteArray(0)
            // Empty messages
            TeslaBleCommand.FLASH_LIGHTS,
            TeslaBleCommand.HONK_HORN        -> ByteArray(0)
        }

        // VehicleAction oneof field → innerPayload as bytes
        val vehicleAction = encode { writeBytes(command.vehicleActionField, innerPayload) }

        // Action(field 2) { vehicleAction }
        val action = encode { writeBytes(2, vehicleAction) }

        // AES-GCM-PERSONALIZED 암호화
        val reqFlags = FLAG_ENCRYPT_RESPONSE
        // Only the encoded Action is encrypted. The returned value supplies the ciphertext, epoch,
        // nonce, counter, expiresAt, tag and requestId used below.
        val enc = session.encryptCommand(DOMAIN_INFOTAINMENT, action, 10L, reqFlags)

        // key_id(field 1) = 로컬 공개키 (65 bytes)
        val keyId = encode { writeBytes(1, session.localPublicKey65) }

        // AES_GCM_Personalized_Signature_Data
        // field 1=epoch, 2=nonce, 3=counter(varint!), 4=expires_at(fixed32), 5=tag
        val gcmData = encode {
            writeBytes(1, enc.epoch)
            writeBytes(2, enc.nonce)
            writeVarint(3, enc.counter)
            writeFixed32(4, enc.expiresAt)
            writeBytes(5, enc.tag)
        }

        // Signature_Data(SignedMessage.signature_data=13):
        //   field 1 = key_id
        //   field 5 = aes_gcm_personalized_data
        val sigData = encode { writeBytes(1, keyId); writeBytes(5, gcmData) }

        // This routing address and uuid are drawn independently of any earlier session-info
        // request.
        val rand        = SecureRandom()
        val routingAddr = ByteArray(16).also(rand::nextBytes)
        val uuid        = ByteArray(16).also(rand::nextBytes)

        val toDest = encode { writeVarint(1, DOMAIN_INFOTAINMENT.toLong()) }
        val fromDest= encode { writeBytes(2, routingAddr) }

        val routable = encode {
            writeBytes(6, toDest)
            writeBytes(7, fromDest)
            // The plaintext action never appears in the routable message; only the ciphertext is
            // placed in field 10.
            writeBytes(10, enc.ciphertext)   // protobuf_message_as_bytes
            writeBytes(13, sigData)          // signature_data
            writeBytes(51, uuid)
            // The same reqFlags value given to encryptCommand is written to field 52, so both
            // carry identical flags.
            writeVarint(52, reqFlags)
        }

        // The requestId from the encryption step is returned together with the uuid hex.
        return EncryptedRequestFrame(
            TeslaProto.prependLengthHeader(routable),
            uuid.toHex(),
            enc.requestId,
        )
    }

    // categoryField: CATEGORY_* 상수 (2, 3, 4, 7, 8, 14, 15 …)
    // requestZlibCompression=true — payload를 zlib으로 압축 요청.
    fun buildEncryptedGetVehicleDataFrame(
        session: TeslaSession,
        categoryField: Int,
        requestZlibCompression: Boolean = true,
    ): EncryptedRequestFrame {
        // The category number becomes the field number of an empty bytes field. For example,
        // CATEGORY_CLIMATE_STATE produces field 3 with length 0.
        val getVehicleData = encode { writeBytes(categoryField, ByteArray(0)) }
        val vehicleAction  = encode { writeBytes(1, getVehicleData) }
        val action         = encode { writeBytes(2, vehicleAction) }

        // With compression requested the flags are 0x2 or 0x10 = 0x12. Otherwise only 0x2 is sent.
        val reqFlags = if (requestZlibCompression) FLAG_ENCRYPT_RESPONSE or FLAG_SUPPORTS_COMPRESSION_ZLIB
                       else FLAG_ENCRYPT_RESPONSE
        val enc = session.encryptCommand(DOMAIN_INFOTAINMENT, action, 10L, reqFlags)

        val keyId  = encode { writeBytes(1, session.localPublicKey65) }
        // The field layout matches the action frame: the counter is a varint and expiresAt is a
        // fixed32.
        val gcmData= encode { writeBytes(1, enc.epoch); writeBytes(2, enc.nonce); writeVarint(3, enc.counter); writeFixed32(4, enc.expiresAt); writeBytes(5, enc.tag) }
        // Signature_Data: key_id=field1(bytes), aes_gcm_personalized_data=field5
        val sigData= encode { writeBytes(1, keyId); writeBytes(5, gcmData) }

        val rand = SecureRandom()
        val routingAddr = ByteArray(16).also(rand::nextBytes)
        val uuid        = ByteArray(16).also(rand::nextBytes)

        val toDest = encode { writeVarint(1, DOMAIN_INFOTAINMENT.toLong()) }
        val fromDest= encode { writeBytes(2, routingAddr) }

        val routable = encode {
            writeBytes(6, toDest)
            writeBytes(7, fromDest)
            writeBytes(10, enc.ciphertext)
            writeBytes(13, sigData)
            writeBytes(51, uuid)
            writeVarint(52, reqFlags)
        }

        // The result is built the same way as the action frame: the length-prefixed routable
        // bytes, the uuid hex and the encryption requestId.
        return EncryptedRequestFrame(TeslaProto.prependLengthHeader(routable), uuid.toHex(), enc.requestId)
    }

    /*
     * Decodes an encrypted routable response into a VehicleTelemetrySnapshot and separately chooses a
     * charger power figure for display. parseEncryptedVehicleDataResponse reads the top-level fields
     * with readFields and checks the signature block's nonce and tag. It then tries decryption through
     * the session against candidate request IDs, inflates the plaintext when flagged, and passes the
     * result to parseCarServerResponse. Each checked failure returns a snapshot carrying
     * errorDetail. resolveDisplayChargerPowerKw keeps no state and chooses between the reported
     * power and voltage × current.
     */

    fun parseEncryptedVehicleDataResponse(
        routableBytes: ByteArray,
        session: TeslaSession,
        pendingByUuid: Map<String, ByteArray>,
        recentRequestIds: List<ByteArray>,
    ): VehicleTelemetrySnapshot {
        val top = readFields(routableBytes)
        // The fault is the varint at field 2 inside field 12. If any step is absent it is 0, so
        // only values above 0 count as a fault.
        val fault = top[12]?.firstOrNull()?.bytes
            ?.let { readFields(it)[2]?.firstOrNull()?.varint } ?: 0L
        // Without a field 10 payload there is nothing to decrypt, but the fault is still returned.
        val payloadBytes = top[10]?.firstOrNull()?.bytes
            ?: return VehicleTelemetrySnapshot(
                faultCode = fault,
                errorDetail = if (fault > 0) "차량 fault=$fault (본문 없음)" else "응답 본문 없음 (fields=${top.keys})",
            )
        val signature = top[13]?.firstOrNull()?.bytes
            ?: return VehicleTelemetrySnapshot(
                errorDetail = "암호화 서명(field 13) 누락으로 응답 거부 (fault=$fault)",
            )

        // responseTag is passed into decryption, and its 0x08 bit later selects zlib inflation.
        // When it is absent it is 0, so no inflation happens.
        val responseTag = top[52]?.firstOrNull()?.varint ?: 0L
        // The scheme is 3 when field 7, or its field 1, is absent.
        val encryptionScheme = top[7]?.firstOrNull()?.bytes
            ?.let { readFields(it)[1]?.firstOrNull()?.varint?.toInt() } ?: 3
        val sig = readFields(signature)
        val aes = sig[9]?.firstOrNull()?.bytes?.let { readFields(it) }
        val nonce = aes?.get(1)?.firstOrNull()?.bytes
        val counter = aes?.get(2)?.firstOrNull()?.varint ?: 0L
        val tag = aes?.get(3)?.firstOrNull()?.bytes
        // Only a field 9 block with a 12-byte nonce and a 16-byte tag goes on. The reason reported
        // is the first failing check, in this order.
        if (aes == null || nonce == null || tag == null || nonce.size != 12 || tag.size != 16) {
            val reason = when {
                aes == null -> "예상 외 서명타입(${sig.keys}) fault=$fault"
                nonce == null -> "응답 nonce 누락 fault=$fault"
                tag == null -> "응답 tag 누락 fault=$fault"
                else -> "비정상 GCM nonce/tag 길이 (n=${nonce.size}, t=${tag.size})"
            }
            return VehicleTelemetrySnapshot(errorDetail = reason)
        }

        // 응답 field 50(uuid 해시)에 대응하는 pending 요청을 1순위로, 이어 최근 요청 ID를 최신순으로 시도한다.
        // 17바이트 후보는 첫 바이트를 뗀 16바이트로도 시도한다.
        val uuidRequestHashHex = top[50]?.firstOrNull()?.bytes?.toHex()
        // The first successful decryption wins, so the pending match goes first. After it comes
        // recentRequestIds reversed, which tries the last element first.
        val candidateIds = ArrayList<ByteArray>()
        uuidRequestHashHex?.let { pendingByUuid[it]?.let(candidateIds::add) }
        recentRequestIds.asReversed().forEach(candidateIds::add)

        // For example, candidates [A (17 bytes), B (16 bytes)] become [A, A without its first
        // byte, B].
        val metadataAttempts = buildList {
            candidateIds.forEach { id ->
                add(id)
                if (id.size == 17) add(id.copyOfRange(1, 17))
            }
        }
        var plaintext: ByteArray? = null
        var lastError: Throwable? = null
        // 각 후보마다 두 플래그의 네 조합을 모두 시도하고, 처음 성공한 결과를 쓴다.
        attempts@ for (metadataId in metadataAttempts) {
            for (primaryToggle in listOf(true, false)) {
                for (secondaryToggle in listOf(true, false)) {
                    // Only metadataId and the two toggles vary between calls. Three attempts
                    // therefore mean up to 12 decryptions, and any exception marks that
                    // combination as failed.
                    val result = runCatching {
                        session.decryptResponse(
                            encryptionScheme, nonce, counter, responseTag, fault,
                            metadataId, payloadBytes, tag, primaryToggle, secondaryToggle,
                        )
                    }
                    if (result.isSuccess) {
                        plaintext = result.getOrNull()
                        break@attempts
                    }
                    // Only the last failure's class reaches the message.
                    lastError = result.exceptionOrNull()
                }
            }
        }
        if (plaintext == null) {
            return VehicleTelemetrySnapshot(
                errorDetail = "복호화 실패(c=$counter, n=${nonce.size}, t=${tag.size}, b=${payloadBytes.size}, u=${uuidRequestHashHex != null}): ${lastError?.javaClass?.simpleName}",
            )
        }

        // A positive fault is reported only after the body decrypts.
        if (fault > 0) return VehicleTelemetrySnapshot(faultCode = fault, errorDetail = "차량 거부 fault=$fault")
        // Example: a responseTag of 0x0C has bit 0x08 set and is inflated, while 0x04 is used
        // as-is.
        val vehicleResponse = if ((responseTag and 0x08) != 0L) {
            inflateZlib(plaintext)
                ?: return VehicleTelemetrySnapshot(errorDetail = "zlib 응답 압축 해제 실패 (len=${plaintext.size})")
        } else {
            plaintext
        }
        return parseCarServerResponse(vehicleResponse)
    }

    /**
     * zlib(deflate+헤더) 압축 해제. 출력이 [maxOutputBytes]를 넘으면 처리 중단(폭탄 방어).
     * 빈 입력이나 손상 데이터는 null.
     */
    internal fun inflateZlib(compressed: ByteArray, maxOutputBytes: Int = 16 * 1024): ByteArray? {
        if (compressed.isEmpty()) return null
        val inflater = Inflater()
        return try {
            inflater.setInput(compressed)
            // The initial capacity is twice the input, capped at the limit. For example, a 3 KB
            // input starts at 6 KB.
            val out = ByteArrayOutputStream(minOf(compressed.size * 2, maxOutputBytes))
            val buffer = ByteArray(512)
            while (!inflater.finished()) {
                val produced = inflater.inflate(buffer)
                if (produced > 0) {
                    // This check runs before the write, so the output never exceeds
                    // maxOutputBytes.
                    if (out.size() + produced > maxOutputBytes) return null // 폭탄/과대 출력
                    out.write(buffer, 0, produced)
                } else if (inflater.needsInput() || inflater.needsDictionary()) {
                    return null // 데이터 부족 또는 사전 필요(손상/미지원 포맷)
                }
            }
            out.toByteArray()
        } catch (_: Exception) {
            null
        } finally {
            // The Inflater's native resources are released on every path, including the early
            // returns.
            inflater.end()
        }
    }

    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

    fun resolveDisplayChargerPowerKw(
        rawChargerPowerKw: Double?,
        chargerVoltageV: Int?,
        chargerActualCurrentA: Double?,
        chargerPhases: Int?,
        fastChargerPresent: Boolean?,
        isActivelyCharging: Boolean = true,
    ): Int? {
        // When not charging, the display is always 0.
        if (!isActivelyCharging) return 0

        val rawValid = rawChargerPowerKw
            ?.takeIf { it.isFinite() && it > 0.0 }
        val raw = rawValid?.roundToInt()
        val voltage = chargerVoltageV?.takeIf { it > 0 }
        // A current of 0.5 A or less counts as absent.
        val current = chargerActualCurrentA?.takeIf { it.isFinite() && it > 0.5 }

        // DC is chosen when flagged, at 280 V or more, or when raw power is 24 kW or more.
        val isDcFast = fastChargerPresent == true || (voltage ?: 0) >= 280 || (rawValid ?: 0.0) >= 24.0
        if (isDcFast) {
            // Example: 400 V × 250 A gives 100 kW, and with a raw of 95 the result is max(100, 95)
            // = 100. A computed value outside 1..350 falls back to raw, or to 0.
            val dcKw = if (voltage != null && voltage >= 200 && current != null) {
                ((voltage * current) / 1000.0).roundToInt().takeIf { it in 1..350 }
            } else null
            return when {
                dcKw != null && raw != null -> maxOf(dcKw, raw)
                dcKw != null -> dcKw
                else -> raw ?: 0
            }
        }

        // Both AC estimates need 100–279 V and a usable current, and they are dropped outside
        // 1..25 kW.
        val ac1pKw = if (voltage != null && voltage in 100..279 && current != null) {
            ((voltage * current) / 1000.0).roundToInt().takeIf { it in 1..25 }
        } else null
        val ac3pKw = if (voltage != null && voltage in 100..279 && current != null) {
            ((voltage * current * 3.0) / 1000.0).roundToInt().takeIf { it in 1..25 }
        } else null

        if (raw != null) {
            // The computed value replaces raw only when it is within 1 kW. Example: raw 7.2 rounds
            // to 7, and 240 V × 32 A = 7.68 rounds to 8; with one phase |8−7| = 1, so 8 is shown.
            val physicsOneP = chargerPhases == 1 && ac1pKw != null && abs(ac1pKw - raw) <= 1
            val physics3PMismatch = (chargerPhases ?: 0) >= 2 && ac3pKw != null && abs(ac3pKw - raw) <= 1
            return when {
                physicsOneP -> ac1pKw
                physics3PMismatch -> ac3pKw
                else -> raw
            }
        }
        // With no raw figure, two or more phases use the three-phase estimate; otherwise the
        // single-phase estimate is used, or 0.
        if ((chargerPhases ?: 0) >= 2 && ac3pKw != null) return ac3pKw
        return ac1pKw ?: 0
    }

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
            ?: return VehicleTelemetrySnapshot(errorDetail = "VehicleData 없음 (${actionInfo ?: "keys=${resp.keys}"})")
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


    /*
     * Decodes protobuf wire-format bytes into per-field value lists and declares the value types the
     * vehicle link exchanges: telemetry snapshots, session info, encrypted request frames and BLE
     * commands. readFields walks a payload tag by tag, using readVarint for tags, lengths and integer
     * values, and wraps each raw value in a FieldVal whose getters read it as float, double or
     * coordinate. isTrue reads a boolean from the resulting map, and encode builds outgoing bytes
     * through a Writer block. Nothing here holds mutable state between calls.
     */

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

    /*
     * Defines an immutable value type that carries one reading of many vehicle values at once, held
     * inside a stateless object with no methods. Because it is a data class, two snapshots with equal
     * fields compare equal and share a hash code, and copy() builds a new snapshot with the chosen
     * fields changed while the rest keep their values.
     */
    /**
     * Serves only as a namespace, so the type is named TeslaTelemetryProto.VehicleTelemetrySnapshot.
     * Nothing shown ties each has...State flag to the nullable values beside it. A snapshot may have a
     * flag false while related values are set, or the reverse, so code reading it cannot infer one
     * from the other. Gear is the only field typed from the core model package.
     */

    /**
     * A view of the whole vehicle at one point in time: speed, battery,
     * charging, route, climate, tyre, closure and media values. Nullable
     * values default to `null` when they are not set. The `has...State`
     * flags default to `false` and the fault code defaults to 0.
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


    /*
     * Holds a snapshot of vehicle telemetry and a private encoder for protobuf wire-format fields.
     * Writer methods append each field's tag and payload to one shared buffer, so fields come out in
     * the order they are written. The snapshot and the encoder share no state in this code.
     */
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
