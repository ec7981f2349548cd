/*
 * Holds an AES-GCM session with one vehicle. establish derives a 16-byte key from P-256 ECDH
 * followed by SHA-1, and the session then seals outgoing commands and opens the vehicle's replies.
 * Both directions pass a SHA-256 hash of a tag-length-value metadata record to GCM as additional
 * data, so both sides must build byte-identical records with the same tags in the same order.
 * encryptCommand advances the shared counter under the instance lock and stamps an expiry on the
 * vehicle's clock, which is derived from an offset fixed at construction. decryptResponse never
 * changes the counter.
 */
package kr.velvabex.cluster.vehicle

import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.KeyPair
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Tesla establish 결과로 만들어지는 AES-GCM 세션.
 * - [counter]: 현재 카운터; encryptCommand는 이 값 + 1을 사용
 * - [epoch]: 세션 epoch
 * - [timeZeroMs]: vehicle 시계 0초에 해당하는 로컬 시각 (now() 보정용)
 */
class TeslaSession(
  val vin: String,
  val localPublicKey65: ByteArray,
  private val aesKey16: ByteArray,
  var epoch: ByteArray,
  var counter: Long,
  vehicleClockTimeSec: Long,          // vehicle이 보고한 clock_time (초)
) {
  /** vehicle 시계 0초에 해당하는 로컬 시각 (ms) */
  private val timeZeroMs: Long = System.currentTimeMillis() - 1000L * vehicleClockTimeSec

  /**
   * Used only to draw the per-command GCM nonces.
   */
  private val random = SecureRandom()

  /** vehicle 시계 기준 현재 시각 (초). expires_at 계산용. */
  fun currentVehicleClockSec(): Long {
    // Example: if the vehicle reported 100 s when the local time was T, then timeZeroMs is T minus
    // 100000. 2.5 s later ms is 102500 and the method returns 102. The clamp keeps the result at
    // zero or above if the local clock moves backwards.
    val ms = System.currentTimeMillis() - timeZeroMs
    return (ms / 1000L).coerceAtLeast(0L)
  }

  /**
   * plaintext Universal Message를 AES-GCM으로 암호화. 암호화 직전에 counter를 +1 한다.
   * @return EncryptedPayload — epoch, nonce, counter, expiresAt, ciphertext, tag.
   */
  @Synchronized
  fun encryptCommand(
    domain: Int,
    plaintext: ByteArray,
    expiresInSec: Long = 10L,
    flags: Long = 0L,
  ): EncryptedPayload {
    // The counter is raised before it is used, so a session created with counter 7 sends 8 first.
    // @Synchronized keeps the increment and both reads of counter (metadata and payload)
    // consistent across threads.
    counter += 1
    val expiresAt = currentVehicleClockSec() + expiresInSec
    // Each command gets a fresh random 96-bit nonce, because GCM must never reuse a nonce under
    // the same key.
    val nonce = ByteArray(12).also { random.nextBytes(it) }

    // Entries are hashed in the order they are added, with tags in ascending order, so reordering
    // these calls changes the additional data.
    val metadata = buildMetadataHash {
      add(TAG_SIGNATURE_TYPE, byteArrayOf(SIG_TYPE_AES_GCM_PERSONALIZED.toByte()))
      add(TAG_DOMAIN, byteArrayOf(domain.toByte()))
      add(TAG_PERSONALIZATION, vin.uppercase().toByteArray())
      add(TAG_EPOCH, epoch)
      addUint32(TAG_EXPIRES_AT, expiresAt)
      addUint32(TAG_COUNTER, counter)
      // Zero or negative flags leave tag 7 out of the record entirely instead of writing zero.
      if (flags > 0L) addUint32(TAG_FLAGS, flags)
    }

    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(aesKey16, "AES"), GCMParameterSpec(128, nonce))
    cipher.updateAAD(metadata)
    val sealed = cipher.doFinal(plaintext) // ciphertext || 16-byte tag
    // JCE appends the 16-byte tag to the ciphertext, and it is split off here so the two can be
    // sent as separate fields.
    val ciphertext = sealed.copyOfRange(0, sealed.size - 16)
    val tag = sealed.copyOfRange(sealed.size - 16, sealed.size)

    // The epoch is copied so that later in-place changes to the session's epoch array do not alter
    // the returned payload.
    return EncryptedPayload(
      epoch = epoch.copyOf(),
      nonce = nonce,
      counter = counter,
      expiresAt = expiresAt,
      ciphertext = ciphertext,
      tag = tag,
    )
  }

  /**
   * As a data class holding ByteArray fields, its equals and hashCode compare the arrays by
   * reference, not by content.
   */
  data class EncryptedPayload(
    val epoch: ByteArray,
    val nonce: ByteArray,
    val counter: Long,
    val expiresAt: Long,
    val ciphertext: ByteArray,
    val tag: ByteArray,
  ) {
    /** request hash = signature type(5) + tag */
    val requestId: ByteArray
      get() {
        // The result is 17 bytes: the type byte 5 followed by the 16-byte GCM tag. decryptResponse
        // takes this value as requestId to bind a reply to its request.
        val out = ByteArray(1 + tag.size)
        out[0] = SIG_TYPE_AES_GCM_PERSONALIZED.toByte()
        tag.copyInto(out, 1)
        return out
      }
  }

  /**
   * vehicle 응답 메시지를 복호화. 응답 metadata에는 counter 필드가 들어간다.
   * session 자체의 counter는 응답에서 발전시키지 않음.
   */
  fun decryptResponse(
    fromDomain: Int,
    nonce: ByteArray,
    respCounter: Long,
    flags: Long,
    /** Signature metadata의 fault 필드. 0이면 [includeZeroFault]에 따라 포함/생략. */
    fault: Long,
    requestId: ByteArray,
    ciphertext: ByteArray,
    tag: ByteArray,
    /** 응답 metadata에 flags=0 명시 포함 시도. false면 omit. */
    includeZeroFlags: Boolean = true,
    /** 응답 metadata에 fault=0 명시 포함 시도. false면 omit. */
    includeZeroFault: Boolean = true,
  ): ByteArray {
    // Reply metadata uses signature type 9 and has no epoch or expiry entries. The request hash
    // ties the reply to the command it answers.
    val metadata = buildMetadataHash {
      add(TAG_SIGNATURE_TYPE, byteArrayOf(SIG_TYPE_AES_GCM_RESPONSE.toByte()))
      add(TAG_DOMAIN, byteArrayOf(fromDomain.toByte()))
      add(TAG_PERSONALIZATION, vin.uppercase().toByteArray())
      addUint32(TAG_COUNTER, respCounter)
      // Example: with flags 0 and includeZeroFlags false, tag 7 is skipped. With either a nonzero
      // value or the switch set to true, it is written. The fault entry follows the same rule.
      if (includeZeroFlags || flags != 0L) addUint32(TAG_FLAGS, flags)
      add(TAG_REQUEST_HASH, requestId)
      if (includeZeroFault || fault != 0L) addUint32(TAG_FAULT, fault)
    }
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(aesKey16, "AES"), GCMParameterSpec(128, nonce))
    cipher.updateAAD(metadata)
    // JCE AES-GCM은 ciphertext||tag 결합 입력을 받는다
    val combined = ByteArray(ciphertext.size + tag.size)
    ciphertext.copyInto(combined, 0)
    tag.copyInto(combined, ciphertext.size)
    // If the metadata or the tag does not match what the vehicle sealed, doFinal throws
    // AEADBadTagException and returns no plaintext.
    return cipher.doFinal(combined)
  }

  companion object {
    // signature type tags
    const val SIG_TYPE_AES_GCM_PERSONALIZED = 5
    const val SIG_TYPE_AES_GCM_RESPONSE = 9

    // metadata TLV tag numbers
    private const val TAG_SIGNATURE_TYPE = 0
    private const val TAG_DOMAIN = 1
    private const val TAG_PERSONALIZATION = 2
    private const val TAG_EPOCH = 3
    private const val TAG_EXPIRES_AT = 4
    private const val TAG_COUNTER = 5
    private const val TAG_FLAGS = 7
    private const val TAG_REQUEST_HASH = 8
    private const val TAG_FAULT = 9           // Response fault
    private const val TAG_END = 0xFF

    /**
     * ECDH(local sk, vehicle pk) → SHA1 → AES-GCM 키로 세션 생성.
     * @param vehiclePubKey65 [0]=0x04, 나머지 64 byte uncompressed P-256 공개키
     * @param clockTimeSec vehicle 시계 (초)
     */
    fun establish(
      vin: String,
      localKeyPair: KeyPair,
      vehiclePubKey65: ByteArray,
      epoch: ByteArray,
      counter: Long,
      clockTimeSec: Long,
    ): TeslaSession {
      // Only the uncompressed point form is accepted: the prefix 0x04, then a 32-byte X and a
      // 32-byte Y.
      require(vehiclePubKey65.size == 65 && vehiclePubKey65[0] == 0x04.toByte()) {
        "Invalid vehicle P-256 public key"
      }
      // Signum 1 reads the coordinates as unsigned, so bytes with the high bit set do not produce
      // negative values.
      val vx = BigInteger(1, vehiclePubKey65.copyOfRange(1, 33))
      val vy = BigInteger(1, vehiclePubKey65.copyOfRange(33, 65))
      // The named curve parameters are needed to rebuild a PublicKey from the raw coordinates.
      val ap = AlgorithmParameters.getInstance("EC").apply {
        init(ECGenParameterSpec("secp256r1"))
      }
      val spec = ap.getParameterSpec(ECParameterSpec::class.java)
      val kf = KeyFactory.getInstance("EC")
      val vPub: PublicKey = kf.generatePublic(ECPublicKeySpec(ECPoint(vx, vy), spec))

      val ka = KeyAgreement.getInstance("ECDH")
      ka.init(localKeyPair.private)
      ka.doPhase(vPub, true)
      val shared = ka.generateSecret()

      // SHA-1 yields 20 bytes, and the first 16 become the AES-128 key.
      val aesKey16 = MessageDigest.getInstance("SHA-1").digest(shared).copyOfRange(0, 16)

      // The VIN is trimmed and upper-cased once here, and the personalization entries use it in
      // this form.
      return TeslaSession(
        vin = vin.trim().uppercase(),
        localPublicKey65 = TeslaBleCrypto.uncompressedPublicKey65(localKeyPair.public as ECPublicKey),
        aesKey16 = aesKey16,
        epoch = epoch.copyOf(),
        counter = counter,
        vehicleClockTimeSec = clockTimeSec,
      )
    }

    /** TLV 빌더 — ([tag][len][value]…[0xFF])의 SHA-256 */
    private fun buildMetadataHash(block: MetaBuilder.() -> Unit): ByteArray {
      val b = MetaBuilder()
      b.block()
      return b.digest()
    }

    private class MetaBuilder {
      private val out = ByteArrayOutputStream()
      /**
       * The length field is a single byte, so a value longer than 255 bytes would record a wrong
       * length.
       */
      fun add(tag: Int, value: ByteArray) {
        out.write(tag and 0xFF)
        out.write(value.size and 0xFF)
        out.write(value)
      }
      /**
       * Only the low 32 bits of value are kept. For example, 0x12345678 is written as 12 34 56 78.
       */
      fun addUint32(tag: Int, value: Long) {
        // big-endian, 4 byte
        add(tag, byteArrayOf(
          ((value ushr 24) and 0xFF).toByte(),
          ((value ushr 16) and 0xFF).toByte(),
          ((value ushr 8)  and 0xFF).toByte(),
          (value and 0xFF).toByte(),
        ))
      }
      fun digest(): ByteArray {
        // The 0xFF end marker is appended before the whole buffer is hashed, so each builder
        // serves a single digest.
        out.write(TAG_END)
        return MessageDigest.getInstance("SHA-256").digest(out.toByteArray())
      }
    }
  }
}
