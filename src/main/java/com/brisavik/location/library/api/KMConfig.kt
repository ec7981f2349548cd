/*
 * What a caller gives the location library: who it is (KMAuth), developer switches (KMDev), the
 * filter and update interval (KMAlgorithm) and which features it wants (KMFeature).
 */
package com.brisavik.location.library.api

class KMConfig(val auth: KMAuth, val dev: KMDev, val algorithm: KMAlgorithm, val feature: KMFeature)

class KMAuth(val apiKey: String, val appName: String) {
    var userId: String = ""
    var authToken: String = ""
    /** Told the gateway's answer once the library has asked it. */
    var listener: Listener? = null

    interface Listener {
        fun onAuthResult(success: Boolean, message: String)
    }
}

/** useSandbox is set for the test gateway; it turns on the sandbox log store. */
class KMDev(val useSandbox: Boolean, val consolePrint: Boolean = false)

class KMAlgorithm(val filter: KMFilter, val updateInterval: Long)

class KMFeature(val indoor: Boolean, val fin: Boolean, val sensor: Boolean)
