/*
 * Ways a vehicle can be linked, each with a Korean display label.
 */
package kr.velvabex.cluster.vehicle

/** 연동 방식. */
enum class VehicleLinkMethod(val label: String) {
    NONE("미연동"),
    VIN_BLE("VIN + BLE 키"),
    TESSIE("Tessie API"),
    TESLA_OAUTH("Tesla 계정"),
}
