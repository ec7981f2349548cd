package com.brisavik.knsdk.common.network.http

/** How a request's answer is read: Packet answers are the raw bytes of the SDK's binary data. */
enum class KNHttpRequestType {
    KNHttpRequestType_Packet
}
