/*
 * Encodes key-pairing and status-request messages in protobuf wire format and decodes the reply
 * fields needed to judge the outcome. Builders nest messages innermost-first with encodeMsg, so
 * each child's full byte length is known before its parent writes it as a length-delimited field.
 * wrapRoutableMessage then adds addressing and a random UUID, and prependLengthHeader adds the
 * 2-byte frame length. On the way in, readFields splits one message level into a field-number map,
 * and the readers descend by calling it again on each nested byte slice. The object holds no
 * mutable state, so its methods may be called in any order.
 */
package kr.velvabex.cluster.vehicle

import java.io.ByteArrayOutputStream
import java.security.SecureRandom

/**
 * Minimal protobuf wire-format codec for the Tesla VCSEC key-pairing flow.
 *
 * What it implements:
 *   - Minimal varint encode/decode.
 *   - Length-delimited field framing.
 *   - The outbound `add-key pairing` frame and the status-request frame. Each is
 *     wrapped in a RoutableMessage carrying a fresh random 16-byte routing address
 *     and a fresh random 16-byte UUID, then prefixed with a 2-byte big-endian length.
 *   - Readers for the routing address of a request frame and of a response.
 *   - The inbound response parser: reads just enough of the envelope to extract
 *     the operation status and whitelist info. Fields it doesn't need are skipped
 *     at the wire-format level rather than decoded.
 */
object TeslaProto {

    // Enum values used in the outbound frames.
    private const val DOMAIN_VEHICLE_SECURITY = 2
    private const val KEY_FORM_FACTOR_ANDROID_DEVICE = 6
    private const val ROLE_OWNER = 2

    // Operation status values read from responses.
    const val OP_STATUS_OK = 0
    const val OP_STATUS_WAIT = 1
    const val OP_STATUS_ERROR = 2

    /**
     * Build the outbound add-key pairing frame, length-prefixed.
     *
     * Layout (top-down):
     *
     *   RoutableMessage {
     *     to_destination = Destination { domain = VEHICLE_SECURITY }   // 6
     *     payload        = UnsignedMessage {                           // 10
     *       WhitelistOperation {                                       // 16
     *         add_key_to_whitelist_operation = PermissionChange {      // 5
     *           key  = PublicKey { PublicKeyRaw = bytes }              // 1.1
     *           role = ROLE_OWNER                                      // 4 (varint)
     *         }
     *         metadata_for_key = KeyMetadata {                         // 6
     *           key_form_factor = KEY_FORM_FACTOR_ANDROID_DEVICE       // 1 (varint)
     *         }
     *       }
     *     }
     *   }
     */
    fun buildAddKeyPairingFrame(uncompressedPubKey65: ByteArray): ByteArray {
        // The leading 0x04 byte marks an uncompressed point; any other size or prefix throws
        // IllegalArgumentException before any encoding happens.
        require(uncompressedPubKey65.size == 65 && uncompressedPubKey65[0] == 0x04.toByte()) {
            "Uncompressed P-256 public key must be 65 bytes"
        }
        // Each encodeMsg result is a finished byte array that the enclosing message embeds whole
        // as a length-delimited field.
        val publicKeyMsg = encodeMsg { writeBytes(1, uncompressedPubKey65) } // PublicKeyRaw = bytes
        val addKeyReq = encodeMsg {
            writeBytes(1, publicKeyMsg)  // field 1 = PublicKey
            // ROLE_OWNER is written as a varint field with wire type 0, so its tag byte is (4 shl
            // 3) or 0 = 0x20.
            writeVarint(4, ROLE_OWNER.toLong())
        }
        val keyMetadata = encodeMsg {
            writeVarint(1, KEY_FORM_FACTOR_ANDROID_DEVICE.toLong())
        }
        val whitelistOp = encodeMsg {
            writeBytes(5, addKeyReq) // add_key_to_whitelist_operation
            writeBytes(6, keyMetadata) // metadata_for_key
        }
        // Field 16 needs a two-byte tag: (16 shl 3) or 2 = 130, which encodes as the varint bytes
        // 0x82 0x01.
        val unsigned = encodeMsg { writeBytes(16, whitelistOp) } // UnsignedMessage.WhitelistOperation
        return wrapRoutableMessage(unsigned)
    }

    /** InformationRequest frame (field 1 = 0), wrapped and length-prefixed. */
    fun buildGetStatusFrame(): ByteArray {
        // A value of 0 is still written explicitly as the bytes 0x08 0x00, so the
        // InformationRequest is not empty.
        val infoReq = encodeMsg { writeVarint(1, 0L) }
        val unsigned = encodeMsg { writeBytes(1, infoReq) } // UnsignedMessage.InformationRequest
        return wrapRoutableMessage(unsigned)
    }

    /**
     * Wrap an UnsignedMessage in a RoutableMessage addressed to the vehicle-security
     * domain, with a fresh random routing address and UUID, and prepend the 2-byte
     * length header.
     */
    private fun wrapRoutableMessage(vcsecUnsignedBytes: ByteArray): ByteArray {
        // The routing address and UUID are drawn anew for every frame, so they can only be
        // recovered from the frame itself, for example with requestRoutingAddress.
        val r = SecureRandom()
        val routingAddr = ByteArray(16).also { r.nextBytes(it) }
        val uuid = ByteArray(16).also { r.nextBytes(it) }
        // Field 1 of this destination holds the domain as a varint, while the from-destination
        // below holds the routing address in field 2.
        val toDest = encodeMsg { writeVarint(1, DOMAIN_VEHICLE_SECURITY.toLong()) }
        val fromDest = encodeMsg { writeBytes(2, routingAddr) }
        val routable = encodeMsg {
            writeBytes(6, toDest)              // RoutableMessage.to_destination
            writeBytes(7, fromDest)            // RoutableMessage.from_destination
            writeBytes(10, vcsecUnsignedBytes) // RoutableMessage.payload
            // Field 41 exceeds 15, so its tag (41 shl 3) or 2 = 330 takes two varint bytes, 0xCA
            // 0x02.
            writeBytes(41, uuid)               // RoutableMessage.uuid
        }
        return prependLengthHeader(routable)
    }

    /**
     * Prepend a 2-byte big-endian length header to a routable-message payload.
     */
    fun prependLengthHeader(payload: ByteArray): ByteArray {
        val out = ByteArray(2 + payload.size)
        // The high byte comes first: a 300-byte payload gives the header bytes 0x01 0x2C.
        out[0] = ((payload.size shr 8) and 0xFF).toByte()
        out[1] = (payload.size and 0xFF).toByte()
        System.arraycopy(payload, 0, out, 2, payload.size)
        return out
    }

    /**
     * Extract the 16-byte routing address from an outbound length-prefixed
     * `RoutableMessage`.
     *
     * Wire path:
     *   RoutableMessage.from_destination (field 7)
     *     → Destination.routing_address (field 2)
     *
     * Returns null if any field is missing.
     */
    fun requestRoutingAddress(frame: ByteArray): ByteArray? {
        // Skips the 2-byte length header written by prependLengthHeader, leaving the bare
        // RoutableMessage.
        val payload = frame.copyOfRange(2, frame.size)
        val fields = readFields(payload)
        // Only the first occurrence of a field is used; any later repeats of field 7 are ignored.
        val fromDest = fields[7]?.firstOrNull()?.bytes ?: return null
        val routingField = readFields(fromDest)[2]?.firstOrNull()?.bytes ?: return null
        return routingField
    }

    /**
     * Extract the routing address from an inbound (no length header)
     * `RoutableMessage`. Returns null if missing.
     *
     * Wire path:
     *   RoutableMessage.to_destination (field 6)
     *     → Destination.routing_address (field 2)
     */
    fun responseRoutingAddress(routableBytes: ByteArray): ByteArray? {
        val fields = readFields(routableBytes)
        // Reads to_destination, field 6, which mirrors the from_destination field 7 that
        // requestRoutingAddress reads from an outbound frame.
        val toDest = fields[6]?.firstOrNull()?.bytes ?: return null
        val routingField = readFields(toDest)[2]?.firstOrNull()?.bytes ?: return null
        return routingField
    }

    data class PairingResponse(
        /** OperationStatus enum value — 0=OK, 1=WAIT, 2=ERROR. */
        val operationStatus: Int? = null,
        /** WhitelistInfo enum value when present. */
        val whitelistInfo: Int? = null,
        /** Number of distinct field numbers in the VCSEC payload (sanity-check / logging). */
        val rawMessageCount: Int = 0,
    )

    /**
     * Parse an inbound response just enough to extract the operation status and
     * whitelist info.
     *
     * Wire path (ignores fields we don't care about):
     *   RoutableMessage
     *     → payload (field 10, length-delimited)
     *       → command status (field 4, length-delimited)
     *         → operation_status (field 1, varint; 0 when absent)
     *         → whitelist status (field 3, length-delimited)
     *           → whitelist info (field 1, varint)
     *
     * Doesn't throw on malformed input — returns a partial result so callers can
     * react to whatever we got.
     */
    fun parseRoutableResponse(routableBytes: ByteArray): PairingResponse {
        var opStatus: Int? = null
        var wlInfo: Int? = null
        val fields = readFields(routableBytes)
        /**
         * With no payload field, the result has both statuses null and a count of 0.
         */
        val vcsec = fields[10]?.firstOrNull()?.bytes ?: return PairingResponse(null, null, 0)
        // Look for the command status (field 4) and drill into the operation
        // status (field 1) + whitelist status (field 3).
        val vcsecFields = readFields(vcsec)
        vcsecFields[4]?.firstOrNull()?.bytes?.let { cs ->
            val csFields = readFields(cs)
            // Once a command-status block exists, a missing operation_status becomes 0
            // (OP_STATUS_OK), matching protobuf's default for absent scalars. Without the block,
            // opStatus stays null.
            opStatus = csFields[1]?.firstOrNull()?.varint?.toInt() ?: 0
            csFields[3]?.firstOrNull()?.bytes?.let { wl ->
                val wlFields = readFields(wl)
                wlInfo = wlFields[1]?.firstOrNull()?.varint?.toInt()
            }
        }
        /**
         * The count is the number of distinct field numbers in the payload map, so a field
         * repeated twice counts once.
         */
        return PairingResponse(opStatus, wlInfo, vcsecFields.size)
    }

    // ================================================================
    // Internals — encoder + decoder primitives.
    // ================================================================

    /** Write a protobuf message via a callback that emits varint and length-delimited fields. */
    private fun encodeMsg(block: Writer.() -> Unit): ByteArray {
        // The block runs with the Writer as its receiver, so its writeVarint and writeBytes calls
        // append to w.out in call order.
        val w = Writer()
        w.block()
        return w.out.toByteArray()
    }

    /**
     * At most one of varint or bytes is set, chosen by the wire type the field was read with.
     */
    private data class FieldVal(val varint: Long? = null, val bytes: ByteArray? = null)

    /**
     * Build a set of `field_num → list of values` from a protobuf message.
     * Multiple values for repeated fields end up in the list. Fixed-width fields
     * are skipped; parsing stops at an unknown wire type or truncated data rather
     * than throwing.
     */
    private fun readFields(data: ByteArray): MutableMap<Int, MutableList<FieldVal>> {
        val out = mutableMapOf<Int, MutableList<FieldVal>>()
        var i = 0
        while (i < data.size) {
            // A tag varint that runs off the end stops the loop, and the fields gathered so far
            // are returned.
            val (tagAndWire, after) = readVarint(data, i) ?: break
            i = after
            // The low 3 bits are the wire type and the rest the field number: tag 0x52 = 82 gives
            // field 10 with wire type 2.
            val fieldNum = (tagAndWire ushr 3).toInt()
            val wireType = (tagAndWire and 0x7).toInt()
            when (wireType) {
                0 -> { // varint
                    val (v, after2) = readVarint(data, i) ?: break
                    i = after2
                    out.getOrPut(fieldNum) { mutableListOf() }.add(FieldVal(varint = v))
                }
                2 -> { // length-delimited
                    val (len, after2) = readVarint(data, i) ?: break
                    i = after2
                    // A declared length longer than the remaining bytes stops parsing before any
                    // slice is taken. len is a Long, so this comparison happens before the Int
                    // conversion.
                    if (len < 0 || len > (data.size - i)) break
                    // The slice is a copy, so nested readFields calls work on their own arrays
                    // starting at index 0.
                    val slice = data.copyOfRange(i, i + len.toInt())
                    i += len.toInt()
                    out.getOrPut(fieldNum) { mutableListOf() }.add(FieldVal(bytes = slice))
                }
                // The skipped bytes are never read; if fewer than 4 remain, i passes data.size and
                // the loop ends.
                5 -> { // 32-bit fixed — skip 4 bytes
                    i += 4
                }
                1 -> { // 64-bit fixed — skip 8 bytes
                    i += 8
                }
                else -> break // unknown wire type — stop, fail-fast.
            }
        }
        return out
    }

    private fun readVarint(data: ByteArray, start: Int): Pair<Long, Int>? {
        var i = start
        var result = 0L
        var shift = 0
        // Reads at most 10 bytes (shift 0 to 63 in steps of 7) and returns null if the data ends
        // before a terminating byte.
        while (i < data.size && shift < 64) {
            val b = data[i].toInt() and 0xFF
            // Each byte adds its low 7 bits at the next position, least significant group first:
            // the bytes 0xAC 0x02 give 0x2C + (2 shl 7) = 300.
            result = result or ((b and 0x7F).toLong() shl shift)
            i++
            if ((b and 0x80) == 0) return result to i
            shift += 7
        }
        return null // truncated
    }

    /** Tiny protobuf wire-format writer. */
    private class Writer {
        val out = ByteArrayOutputStream()

        fun writeVarint(fieldNumber: Int, value: Long) {
            // The field number shifted left 3, combined with wire type 0, forms the same tag
            // layout that readFields splits apart.
            writeRawVarint(((fieldNumber shl 3) or 0).toLong())
            writeRawVarint(value)
        }

        fun writeBytes(fieldNumber: Int, data: ByteArray) {
            writeRawVarint(((fieldNumber shl 3) or 2).toLong())
            // The length prefix counts the bytes of an already-encoded child, so nested messages
            // must be fully built before this call.
            writeRawVarint(data.size.toLong())
            out.write(data)
        }

        private fun writeRawVarint(v: Long) {
            var value = v
            while (true) {
                // When no bits remain above the low 7, the value goes out as a final byte with the
                // continuation bit clear.
                if ((value and 0x7FL.inv()) == 0L) {
                    out.write(value.toInt())
                    return
                }
                // Emits the low 7 bits with 0x80 set to signal more bytes to come. Using ushr lets
                // negative values end after 10 bytes.
                out.write(((value.toInt() and 0x7F) or 0x80))
                value = value ushr 7
            }
        }
    }
}
