/*
 * Where the SDK's start stands: not started (or failed), starting, or done.
 */
package com.brisavik.knsdk

enum class KNSDKInitState {
    KNSDKInitState_NotInitialized,
    KNSDKInitState_Initializing,
    KNSDKInitState_Initialized;
}
