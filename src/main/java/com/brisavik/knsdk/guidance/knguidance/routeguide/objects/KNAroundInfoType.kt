/*
 * What an around-route item is: an oil station or a CCTV, or unknown.
 */
package com.brisavik.knsdk.guidance.knguidance.routeguide.objects

enum class KNAroundInfoType {
    KNAroundInfoType_Unknown,
    KNAroundInfoType_OilStation,
    KNAroundInfoType_CCTV;
}
