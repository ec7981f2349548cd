/*
 * Keeps one P-256 key pair in private SharedPreferences, creating and storing a fresh pair
 * whenever either half is missing or fails to parse. The other helpers turn the public key into 65
 * raw bytes and a VIN into the start of the car's BLE advertised name.
 */
package kr.velvabex.cluster.vehicle

import android.content.Context
import android.util.Base64
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

/** 차량 BLE 키: 폰에 한 번 만든 P-256 키쌍을 보관하고, VIN 으로 차량 광고 이름 앞부분을 만든다. */
object TeslaBleCrypto {

    /**
     * The private key is stored as Base64 PKCS#8 and the public key as Base64 X.509, both without
     * line wraps.
     */
    private const val PREFS = "tesla_ble_key"
    private const val KEY_PRIVATE = "private_pkcs8"
    private const val KEY_PUBLIC = "public_x509"

    /** 저장된 키쌍을 읽고, 없거나 읽을 수 없으면 새로 만들어 저장한다. */
    @Synchronized
    fun getOrCreateKeyPair(context: Context): KeyPair {
        // @Synchronized on the object keeps two threads from each generating and storing a
        // different pair.
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val kf = KeyFactory.getInstance("EC")
        // Any decode or parse error becomes null here, so corrupt data is silently replaced by a
        // new pair below.
        val stored = runCatching {
            val priv = prefs.getString(KEY_PRIVATE, null) ?: return@runCatching null
            val pub = prefs.getString(KEY_PUBLIC, null) ?: return@runCatching null
            KeyPair(
                kf.generatePublic(X509EncodedKeySpec(Base64.decode(pub, Base64.NO_WRAP))),
                kf.generatePrivate(PKCS8EncodedKeySpec(Base64.decode(priv, Base64.NO_WRAP))),
            )
        }.getOrNull()
        if (stored != null) return stored
        val kp = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
            .generateKeyPair()
        prefs.edit()
            .putString(KEY_PRIVATE, Base64.encodeToString(kp.private.encoded, Base64.NO_WRAP))
            .putString(KEY_PUBLIC, Base64.encodeToString(kp.public.encoded, Base64.NO_WRAP))
            .apply()
        return kp
    }

    /** 0x04 ‖ X(32) ‖ Y(32) 비압축 공개키. */
    fun uncompressedPublicKey65(pub: ECPublicKey): ByteArray =
        byteArrayOf(0x04) + pub.w.affineX.to32() + pub.w.affineY.to32()

    /** 광고 이름 앞부분: "S" + SHA-1(VIN) 앞 8바이트의 hex (뒤에 C/L/R 이 붙는다). */
    fun vinToBlePrefix(vin: String): String {
        // Trimming and uppercasing make " 5yj…" and "5YJ…" hash alike; the result is "S" plus 16
        // hex characters.
        val digest = MessageDigest.getInstance("SHA-1").digest(vin.trim().uppercase().toByteArray(Charsets.UTF_8))
        return "S" + digest.copyOfRange(0, 8).joinToString("") { "%02x".format(it) }
    }

    /**
     * toByteArray is signed, so a coordinate whose top bit is set comes back as 33 bytes with a
     * leading zero, which is dropped. A shorter value is left-padded with zeros.
     */
    private fun BigInteger.to32(): ByteArray {
        val raw = toByteArray()
        return when {
            raw.size == 32 -> raw
            raw.size > 32 -> raw.copyOfRange(raw.size - 32, raw.size)
            else -> ByteArray(32 - raw.size) + raw
        }
    }
}
