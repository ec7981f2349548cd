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

import java.security.SecureRandom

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
}
