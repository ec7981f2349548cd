package com.brisavik.knsdk.common.knconnection

/** What a connection to the guidance server is started for: the SDK's start, or safety guidance. */
enum class KNConnectionType {
    KNConnectionType_None,
    KNConnectionType_Safety;
}
