package com.brisavik.knsdk.common.network.analytixlog

/** Where an exception the SDK handled came from, for its analytix log. */
enum class KNExceptionHandlingType {
    KNAbsRetrofitClientResponseNull
}
