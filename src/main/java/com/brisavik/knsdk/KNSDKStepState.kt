/*
 * The steps of the SDK's start that report back through KNBaseSDK.innerCompletion, one bit each;
 * the start is complete when every bit has come back.
 */
package com.brisavik.knsdk

enum class KNSDKStepState(val value: Int) {
    KNSDKInitStepState_MapManager(1),
    KNSDKInitStepState_ConnectionCode(2);

    companion object {
        val all: Int = entries.fold(0) { acc, step -> acc or step.value }
    }
}
