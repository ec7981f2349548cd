/*
 * Keeps one login id and password for each WebSyncSource in private shared preferences, and builds
 * a script that types stored credentials into a web login form. Each entry is a small JSON object,
 * encrypted with an AES-GCM key held in the Android Keystore. Saving and reading both go through
 * getOrCreateKey, which creates the key on first use, so no setup call is needed. Entries are
 * keyed by the enum constant's name, so renaming a constant leaves its old entry unreachable. Read
 * failures of any kind come back as null.
 */
package kr.velvabex.cluster.carbook

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import kr.velvabex.cluster.ui.carbook.WebSyncSource
import org.json.JSONObject
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlin.text.Charsets

object WebSyncSecureVault {
    private const val PREF_NAME = "naepyeonc_websync_vault_v1"
    private const val KEY_ALIAS = "naepyeonc_websync_aes_key"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"

    private fun getOrCreateKey(): SecretKey {
        // The keystore must be loaded, here with no parameters, before any lookup. The key already
        // stored under KEY_ALIAS is reused if present.
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }

        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        val builder = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
        // Later calls find this key by alias. If the key is ever lost, older entries fail to
        // decrypt and getCredential returns null.
        keyGenerator.init(builder.build())
        return keyGenerator.generateKey()
    }

    // Output layout: [iv length (1 byte)][iv][ciphertext], Base64 without wrapping.
    private fun encrypt(plain: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed, so the provider generates it and the next line reads it back.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        val iv = cipher.iv
        val enc = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        val out = ByteArray(1 + iv.size + enc.size)
        // The IV length is stored in one byte. With a 12-byte IV and 10 bytes of text, the output
        // is 1 + 12 + 26 bytes, because doFinal appends the 16-byte tag that decrypt expects.
        out[0] = iv.size.toByte()
        System.arraycopy(iv, 0, out, 1, iv.size)
        System.arraycopy(enc, 0, out, 1 + iv.size, enc.size)
        return Base64.encodeToString(out, Base64.NO_WRAP)
    }

    private fun decrypt(encoded: String): String? {
        return runCatching {
            val raw = Base64.decode(encoded, Base64.NO_WRAP)
            // Masking with 0xFF reads the length byte as unsigned, in the range 0 to 255.
            val ivSize = raw[0].toInt() and 0xFF
            val iv = raw.copyOfRange(1, 1 + ivSize)
            val body = raw.copyOfRange(1 + ivSize, raw.size)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // A wrong key, altered bytes or a too-short array makes these calls throw, and
            // runCatching turns that into null.
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), GCMParameterSpec(128, iv))
            String(cipher.doFinal(body), Charsets.UTF_8)
        }.getOrNull()
    }

    fun saveCredential(context: Context, source: WebSyncSource, id: String, pw: String) {
        val json = JSONObject().apply {
            // Only the id is trimmed; the password is stored exactly as given.
            put("id", id.trim())
            put("pw", pw)
        }
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(source.name, encrypt(json.toString()))
            .apply()
    }

    fun getCredential(context: Context, source: WebSyncSource): Pair<String, String>? {
        val enc = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getString(source.name, null)
            ?: return null
        val plain = decrypt(enc) ?: return null
        // A value that decrypts but is not valid JSON also yields null.
        val obj = runCatching { JSONObject(plain) }.getOrNull() ?: return null
        val id = obj.optString("id", "").trim()
        val pw = obj.optString("pw", "")
        // A blank id or password counts as missing, so hasCredential reports false for it too.
        if (id.isBlank() || pw.isBlank()) return null
        return id to pw
    }

    fun hasCredential(context: Context, source: WebSyncSource): Boolean {
        // The whole entry is decrypted on every check, so a present but unreadable value reports
        // false.
        return getCredential(context, source) != null
    }

    fun clearCredential(context: Context, source: WebSyncSource) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(source.name)
            .apply()
    }

    fun buildAutoFillLoginJs(id: String, pw: String): String {
        // JSONObject.quote returns a double-quoted, escaped literal, so quotes or backslashes in
        // the values stay inside the string.
        val safeId = JSONObject.quote(id)
        val safePw = JSONObject.quote(pw)
        // The script uses the first id-like input and the first password input. It sets each value
        // through the prototype setter and fires bubbling input and change events so that page
        // scripts see the change. It ticks a keep or save checkbox if one is found unchecked. It
        // returns NO_FORM, FILLED, or ERR: followed by the message.
        return """
            (function(){
              try {
                var idVal = $safeId;
                var pwVal = $safePw;
                var idInput = document.querySelector('input[type="text"][name*="id" i], input[id*="id" i], input[name*="user" i], input[name="mbrId"], input[name="userId"], input[id="id"]');
                var pwInput = document.querySelector('input[type="password"]');
                if (!idInput || !pwInput) return 'NO_FORM';
                var setVal = function(el, val) {
                  var setter = Object.getOwnPropertyDescriptor(window.HTMLInputElement.prototype, 'value').set;
                  if (setter) setter.call(el, val); else el.value = val;
                  el.dispatchEvent(new Event('input', { bubbles: true }));
                  el.dispatchEvent(new Event('change', { bubbles: true }));
                };
                setVal(idInput, idVal);
                setVal(pwInput, pwVal);
                var keepChk = document.querySelector('input[type="checkbox"][id*="keep" i], input[type="checkbox"][name*="auto" i], input[type="checkbox"][name*="save" i]');
                if (keepChk && !keepChk.checked) keepChk.click();
                return 'FILLED';
              } catch(e) { return 'ERR:' + e.message; }
            })();
        """.trimIndent()
    }
}
