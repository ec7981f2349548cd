/*
 * Stand-in (licence service): what a certification check is asked for — the SDK's start, or
 * safety guidance.
 */
package com.brisavik.knsdk.common.certification

enum class KNCertificationStatus {
    KNCertificationStatus_None,
    KNCertificationStatus_Safety;
}
