package com.brisavik.knsdk.common.knconnection

/**
 * The SDK's connection to its guidance server, started behind the certification; transId is the id
 * the server gives the current trip, which logs carry.
 */
class KNConnection {
    var transId: String = ""
}
