/*
 * Decodes an encrypted routable response into a VehicleTelemetrySnapshot and separately chooses a
 * charger power figure for display. parseEncryptedVehicleDataResponse reads the top-level fields
 * with readFields and checks the signature block's nonce and tag. It then tries decryption through
 * the session against candidate request IDs, inflates the plaintext when flagged, and passes the
 * result to parseCarServerResponse. Each checked failure returns a snapshot carrying
 * failureDetail. resolveDisplayChargerPowerKw keeps no state and chooses between the reported
 * power and voltage × current.
 */
package kr.velvabex.cluster.vehicle

import java.io.ByteArrayOutputStream
import java.util.zip.Inflater
import kotlin.math.abs
import kotlin.math.roundToInt

internal object TeslaTelemetryProto {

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
                failureDetail = if (fault > 0) "차량 fault=$fault (본문 없음)" else "응답 본문 없음 (fields=${top.keys})",
            )
        val signature = top[13]?.firstOrNull()?.bytes
            ?: return VehicleTelemetrySnapshot(
                failureDetail = "암호화 서명(field 13) 누락으로 응답 거부 (fault=$fault)",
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
            return VehicleTelemetrySnapshot(failureDetail = reason)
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
                failureDetail = "복호화 실패(c=$counter, n=${nonce.size}, t=${tag.size}, b=${payloadBytes.size}, u=${uuidRequestHashHex != null}): ${lastError?.javaClass?.simpleName}",
            )
        }

        // A positive fault is reported only after the body decrypts.
        if (fault > 0) return VehicleTelemetrySnapshot(faultCode = fault, failureDetail = "차량 거부 fault=$fault")
        // Example: a responseTag of 0x0C has bit 0x08 set and is inflated, while 0x04 is used
        // as-is.
        val vehicleResponse = if ((responseTag and 0x08) != 0L) {
            inflateZlib(plaintext)
                ?: return VehicleTelemetrySnapshot(failureDetail = "zlib 응답 압축 해제 실패 (len=${plaintext.size})")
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
}
