/*
 * A charger connector's state as the POI server reports it ("unused", "used", "canNot").
 */
package com.brisavik.knsdk.ui.data

enum class KNElectricChargerStatus {
    UNUSED, USED, CAN_NOT, UNKNOWN
}
