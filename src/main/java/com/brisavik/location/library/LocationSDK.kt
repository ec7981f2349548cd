/*
 * Entry point of the location library: hands out the location manager and the simulation
 * manager, keeps the application context, the executor the library's streams run on and the
 * device details its reports carry, and routes the library's log lines to its log store.
 */
package com.brisavik.location.library

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import android.util.Log
import com.brisavik.location.library.api.KMConfig
import com.brisavik.location.library.api.KMLocationSimListener
import com.brisavik.location.library.api.impl.KMLocationManager
import com.brisavik.location.library.api.impl.KMLocationSimManager
import com.brisavik.location.library.datalayer.repository.database.impl.LogRepository
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object LocationSDK {
    private const val TAG = "LocationSDK"

    lateinit var context: Context
        private set

    val kmLocMainExecutor: Executor = Executors.newSingleThreadExecutor()

    @JvmField val sdkVersion = "1.0.0"
    @JvmField val osType = "android"
    @JvmField val osVersion: String = Build.VERSION.RELEASE ?: ""
    @JvmField val model: String = Build.MODEL ?: ""

    class DeviceInfo(val appId: String, val telecomCode: Int, val model: String)

    @get:JvmName("deviceInfoValue")
    val deviceInfo: DeviceInfo by lazy {
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        DeviceInfo(context.packageName, telephony?.networkOperator?.toIntOrNull() ?: 0, model)
    }

    private val logRepository by lazy { LogRepository() }

    fun getAppId() = deviceInfo.appId
    fun getOsVersion() = osVersion
    fun getOsType() = osType
    fun getSdkVersion() = sdkVersion
    fun getDeviceInfo() = deviceInfo

    /** Initialises the simulation manager with the listener and config and returns it. */
    fun getSimManagerInstance(context: Context, listener: KMLocationSimListener, config: KMConfig): KMLocationSimManager? {
        this.context = context.applicationContext
        return KMLocationSimManager.getInstance().apply { initialize(listener, config) }
    }

    /** Strings go to the log store; other values (e.g. a flat buffer) as their text. */
    fun getManagerInstance(context: Context, listener: KMLocationSimListener, config: KMConfig): KMLocationManager? {
        this.context = context.applicationContext
        return KMLocationManager().apply { attach(listener, config) }
    }

    fun sendLog(log: Any?) {
        logRepository.saveLog(if (log is ByteArray) "bytes(${log.size})" else log.toString())
    }

    fun logging(contents: String, consolePrint: Boolean) {
        if (consolePrint) Log.d(TAG, contents)
    }

    /** AES/CBC with the given key and iv; null when they don't make a cipher. */
    fun encrypt(data: ByteArray, key: ByteArray, iv: ByteArray): ByteArray? = try {
        Cipher.getInstance("AES/CBC/PKCS5Padding").run {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
            doFinal(data)
        }
    } catch (e: Exception) {
        null
    }

    fun saveKmLastLocToFile(data: ByteArray) {
        File(context.filesDir, "km_last_loc").writeBytes(data)
    }
}
