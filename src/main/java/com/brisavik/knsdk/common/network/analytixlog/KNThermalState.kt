package com.brisavik.knsdk.common.network.analytixlog

/** The device's thermal state as the analytix log reports it; initial until the first battery sample. */
enum class KNThermalState {
    initial,
    nominal,
    fair,
    serious,
    critical
}
