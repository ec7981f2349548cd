/*
 * When the response arrives, a safety-type connection is started with the returned JSON, but only
 * if guidance is still in safety mode; the error argument is ignored.
 */
package com.brisavik.knsdk.guidance.knguidance

import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.common.knconnection.KNConnectionType
import com.brisavik.knsdk.common.objects.KNError

internal class SafetyConnectionCallback(val guidance: KNDriveGuidance) : (KNError, String) -> Unit {
    override fun invoke(error: KNError, json: String) {
        if (guidance.guideState == KNGuideState.KNGuideState_OnSafetyGuide) {
            KNSDK.connection!!.startWithConnectionType(KNConnectionType.KNConnectionType_Safety, json, null)
        }
    }
}
