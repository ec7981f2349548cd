package com.brisavik.knsdk.common.knconnection

import com.brisavik.knsdk.common.objects.KNError

/**
 * The SDK's connection to its guidance server, started behind the certification; transId is the id
 * the server gives the current trip, which logs carry.
 */
class KNConnection {
    var transId: String = ""
    var connectionType: KNConnectionType = KNConnectionType.KNConnectionType_None

    /** Starts the connection for [type] with the certification's (or the safety request's) answer. */
    fun startWithConnectionType(type: KNConnectionType, json: String, completion: ((KNError?) -> Unit)?) {
        connectionType = type
        completion?.invoke(null)
    }
}
