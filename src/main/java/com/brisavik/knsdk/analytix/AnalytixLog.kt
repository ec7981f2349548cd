package com.brisavik.knsdk.analytix

import com.brisavik.knsdk.common.network.analytixlog.KNExceptionHandlingType

/** One entry of the SDK's analytix log, tagged with the trip's transaction id. */
open class AnalytixLog(val type: String, val message: String, open val transId: String) {
    val time: Long = System.currentTimeMillis()
}

/** A request that failed: the error, the URL and the trip it happened on. */
class NetworkErrorLog(error: String, url: String, transId: String) : AnalytixLog("network", "$error $url", transId)

/** An exception the SDK handled: where, what, and the trip it happened on. */
class ExceptionLog(type: KNExceptionHandlingType, detail: String, transId: String) : AnalytixLog(type.name, detail, transId)
