/*
 * Stand-in for the car's BLE side (a device, not rebuilt): takes the phone's length-prefixed frames
 * and answers them as the car's infotainment domain would. It hands out session info (its own P-256
 * key, epoch, counter and clock), opens AES-GCM commands with the ECDH key, applies the vehicle
 * actions it knows (sentry, climate) to a small state, and seals vehicle-data replies for the
 * charge (with charger power and energy added), climate (with dog mode) and drive categories. A
 * key-add request waits for a key-card tap ([tapKeyCard]).
 * Plain on purpose: sessions are not limited to whitelisted keys, and replies are not compressed.
 */
package standin.car

import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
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

class TeslaCarStandIn(private val vin: String) {
    var batteryPercent = 78
    var rangeMiles = 210f
    var speedMph = 0f
    var gearField = 2 // 2=P 3=R 4=N 5=D
    var insideTempC = 21.5f
    var climateOn = false
    /** Charger power while charging (0: not charging) and the energy added in this session. */
    var chargerPowerKw = 0
    var chargeEnergyAddedKwh = 0f
    var dogModeOn = false
    var sentryOn = false

    /** Phone public keys (65 bytes) the car has accepted. */
    val whitelist = mutableListOf<ByteArray>()
    private var pendingKey: Pair<ByteArray, ByteArray>? = null

    /** Vehicle-action field numbers the car has carried out, in order. */
    val actionsReceived = mutableListOf<Int>()

    private val random = SecureRandom()
    private val keyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    private val epoch = ByteArray(16).also(random::nextBytes)
    private val clockSec = 5_000L
    private var counter = 40L

    /** One frame from the phone in, the car's reply frames out (empty when it has nothing to say). */
    fun receive(frame: ByteArray): List<ByteArray> {
        val routable = frame.copyOfRange(2, frame.size)
        val f = fields(routable)
        val uuid = f[51]?.firstOrNull() as? ByteArray ?: ByteArray(0)
        (f[14]?.firstOrNull() as? ByteArray)?.let { return listOf(frameOf(sessionInfoReply(uuid))) }
        val ciphertext = f[10]?.firstOrNull() as? ByteArray ?: return emptyList()
        if (f[13] == null) return listOfNotNull(keyRequest(ciphertext, f[7]?.firstOrNull() as? ByteArray))
        val sig = fields(f[13]?.firstOrNull() as ByteArray)
        val phoneKey = fields(sig[1]!!.first() as ByteArray)[1]!!.first() as ByteArray
        val gcm = fields(sig[5]!!.first() as ByteArray)
        val nonce = gcm[2]!!.first() as ByteArray
        val reqCounter = gcm[3]!!.first() as Long
        val expiresAt = gcm[4]!!.first() as Long
        val tag = gcm[5]!!.first() as ByteArray
        val flags = f[52]?.firstOrNull() as? Long ?: 0L
        val key = sessionKey(phoneKey)
        val requestAad = metadata {
            add(0, byteArrayOf(5)); add(1, byteArrayOf(3)); add(2, vin.toByteArray()); add(3, epoch)
            addUint32(4, expiresAt); addUint32(5, reqCounter); if (flags > 0) addUint32(7, flags)
        }
        val action = gcm(Cipher.DECRYPT_MODE, key, nonce, requestAad, ciphertext + tag)
        val vehicleAction = fields(fields(action)[2]!!.first() as ByteArray)
        val body = (vehicleAction[1]?.firstOrNull() as? ByteArray)?.let { getData ->
            encode { bytes(1, encode { varint(1, 0) }); bytes(2, vehicleData(fields(getData).keys)) }
        } ?: run {
            vehicleAction.forEach { (field, values) -> apply(field, values.first()) }
            encode { bytes(1, encode { varint(1, 0) }) }
        }
        counter += 1
        val replyNonce = ByteArray(12).also(random::nextBytes)
        val replyAad = metadata {
            add(0, byteArrayOf(9)); add(1, byteArrayOf(3)); add(2, vin.toByteArray()); addUint32(5, counter)
            addUint32(7, 0); add(8, byteArrayOf(5) + tag); addUint32(9, 0)
        }
        val sealed = gcm(Cipher.ENCRYPT_MODE, key, replyNonce, replyAad, body)
        val replyTag = sealed.copyOfRange(sealed.size - 16, sealed.size)
        return listOf(frameOf(encode {
            bytes(7, encode { varint(1, 3) })
            bytes(10, sealed.copyOfRange(0, sealed.size - 16))
            bytes(13, encode { bytes(9, encode { bytes(1, replyNonce); varint(2, counter); bytes(3, replyTag) }) })
            bytes(50, uuid)
        }))
    }

    /** The driver taps the key card: the waiting key is added and the phone told so. */
    fun tapKeyCard(): ByteArray? {
        val (key, addr) = pendingKey ?: return null
        pendingKey = null
        whitelist += key
        return keyStatusFrame(addr, 0, null)
    }

    /** An unsigned key-security message: only a whitelist add-key operation is understood. */
    private fun keyRequest(payload: ByteArray, fromDest: ByteArray?): ByteArray? {
        val addr = fromDest?.let { fields(it)[2]?.firstOrNull() as? ByteArray } ?: return null
        val op = fields(payload)[16]?.firstOrNull() as? ByteArray ?: return null
        val addKey = fields(op)[5]?.firstOrNull() as? ByteArray ?: return null
        val key = fields(fields(addKey)[1]!!.first() as ByteArray)[1]!!.first() as ByteArray
        if (whitelist.any { it.contentEquals(key) }) return keyStatusFrame(addr, 2, 13)
        pendingKey = key to addr
        return keyStatusFrame(addr, 1, null)
    }

    /** Command status: operation 0=OK 1=WAIT 2=ERROR, with whitelist info when given. */
    private fun keyStatusFrame(addr: ByteArray, operation: Int, whitelistInfo: Int?) = frameOf(encode {
        bytes(6, encode { bytes(2, addr) })
        bytes(10, encode {
            bytes(4, encode { varint(1, operation.toLong()); whitelistInfo?.let { bytes(3, encode { varint(1, it.toLong()) }) } })
        })
    })

    private fun apply(field: Int, value: Any) {
        val on = (value as? ByteArray)?.let { fields(it)[1]?.firstOrNull() as? Long } == 1L
        when (field) {
            37 -> sentryOn = on
            10 -> climateOn = on
        }
        actionsReceived += field
    }

    /** Request category numbers (2 charge, 3 climate, 4 drive) become VehicleData fields 3, 4, 5. */
    private fun vehicleData(categories: Set<Int>) = encode {
        if (2 in categories) bytes(3, encode {
            // Charging state 5 (charging) or 2 (disconnected); field 122 the charger power, 116 the energy added.
            bytes(1, encode { bytes(if (chargerPowerKw > 0) 5 else 2, ByteArray(0)) })
            varint(115, batteryPercent.toLong()); float(112, rangeMiles)
            if (chargerPowerKw > 0) varint(122, chargerPowerKw.toLong())
            if (chargeEnergyAddedKwh > 0f) float(116, chargeEnergyAddedKwh)
        })
        // Field 33 the climate keeper mode (2: dog mode).
        if (3 in categories) bytes(4, encode { float(101, insideTempC); varint(110, if (climateOn) 1 else 0); varint(33, if (dogModeOn) 2 else 0) })
        if (4 in categories) bytes(5, encode { bytes(1, encode { bytes(gearField, ByteArray(0)) }); float(106, speedMph) })
    }

    private fun sessionInfoReply(uuid: ByteArray) = encode {
        bytes(15, encode {
            varint(1, counter); bytes(2, publicKey65()); bytes(3, epoch); fixed32(4, clockSec); varint(5, 0)
        })
        bytes(50, uuid)
    }

    private fun publicKey65(): ByteArray {
        val w = (keyPair.public as ECPublicKey).w
        return byteArrayOf(4) + w.affineX.to32() + w.affineY.to32()
    }

    private fun sessionKey(phoneKey65: ByteArray): ByteArray {
        val spec = AlgorithmParameters.getInstance("EC").apply { init(ECGenParameterSpec("secp256r1")) }
            .getParameterSpec(ECParameterSpec::class.java)
        val point = ECPoint(BigInteger(1, phoneKey65.copyOfRange(1, 33)), BigInteger(1, phoneKey65.copyOfRange(33, 65)))
        val ka = KeyAgreement.getInstance("ECDH")
        ka.init(keyPair.private)
        ka.doPhase(KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(point, spec)), true)
        return MessageDigest.getInstance("SHA-1").digest(ka.generateSecret()).copyOfRange(0, 16)
    }

    private fun gcm(mode: Int, key: ByteArray, nonce: ByteArray, aad: ByteArray, input: ByteArray): ByteArray =
        Cipher.getInstance("AES/GCM/NoPadding").run {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            updateAAD(aad)
            doFinal(input)
        }

    private class Meta {
        val out = ByteArrayOutputStream()
        fun add(tag: Int, v: ByteArray) { out.write(tag); out.write(v.size); out.write(v) }
        fun addUint32(tag: Int, v: Long) = add(tag, ByteBuffer.allocate(4).putInt(v.toInt()).array())
    }

    private fun metadata(block: Meta.() -> Unit): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(Meta().apply(block).out.apply { write(0xFF) }.toByteArray())

    private class Writer {
        val out = ByteArrayOutputStream()
        fun raw(v: Long) { var x = v; while (x and 0x7fL.inv() != 0L) { out.write(((x and 0x7f) or 0x80).toInt()); x = x ushr 7 }; out.write(x.toInt()) }
        fun varint(field: Int, v: Long) { raw((field shl 3).toLong()); raw(v) }
        fun bytes(field: Int, v: ByteArray) { raw(((field shl 3) or 2).toLong()); raw(v.size.toLong()); out.write(v) }
        fun fixed32(field: Int, v: Long) { raw(((field shl 3) or 5).toLong()); out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v.toInt()).array()) }
        fun float(field: Int, v: Float) = fixed32(field, v.toRawBits().toLong())
    }

    private fun encode(block: Writer.() -> Unit): ByteArray = Writer().apply(block).out.toByteArray()

    private fun frameOf(routable: ByteArray) = byteArrayOf((routable.size shr 8).toByte(), routable.size.toByte()) + routable

    /** Field number to values: Long for varints and fixed32, ByteArray for length-delimited. */
    private fun fields(data: ByteArray): Map<Int, List<Any>> {
        val out = linkedMapOf<Int, MutableList<Any>>()
        var i = 0
        fun varint(): Long { var r = 0L; var s = 0; while (true) { val b = data[i++].toInt() and 0xff; r = r or ((b and 0x7f).toLong() shl s); if (b < 0x80) return r; s += 7 } }
        while (i < data.size) {
            val tag = varint()
            val v: Any = when ((tag and 7).toInt()) {
                0 -> varint()
                2 -> { val n = varint().toInt(); data.copyOfRange(i, i + n).also { i += n } }
                5 -> (ByteBuffer.wrap(data, i, 4).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xffffffffL).also { i += 4 }
                else -> { i += 8; 0L }
            }
            out.getOrPut((tag ushr 3).toInt()) { mutableListOf() } += v
        }
        return out
    }

    private fun BigInteger.to32(): ByteArray = toByteArray().let {
        if (it.size >= 32) it.copyOfRange(it.size - 32, it.size) else ByteArray(32 - it.size) + it
    }
}
