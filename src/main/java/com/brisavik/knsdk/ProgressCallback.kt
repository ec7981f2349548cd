/*
 * Wraps an optional five-argument progress callback and forwards each call to it, either directly
 * on the caller's thread or posted to the main looper.
 */
package com.brisavik.knsdk

import android.os.Handler
import android.os.Looper
import com.brisavik.knsdk.common.objects.KNError

/**
 * KNError와 네 개의 문자열을 전달하는 콜백을 래핑하는 클래스
 */
class ProgressCallback(
    /**
     * 전달받은 콜백 함수
     * KNError?, String, String, String, String?
     */
    private val callback: ((KNError?, String, String, String, String?) -> Unit)?,
    
    /**
     * Main thread에서 콜백을 호출할지 여부
     * true: Handler.post()로 감싸서 main thread에서 호출
     * false: 그대로 호출
     */
    private val onMainThread: Boolean,
) : (KNError?, String, String, String, String?) -> Unit {
    
    override fun invoke(error: KNError?, firstString: String, secondString: String, thirdString: String, optionalString: String?) {
        callback?.let {
            // When onMainThread is set, the call is queued, so invoke returns before the callback
            // runs. A null callback makes invoke do nothing.
            if (onMainThread) {
                val handler = Handler(Looper.getMainLooper())
                handler.post {
                    it(error, firstString, secondString, thirdString, optionalString)
                }
            } else {
                it(error, firstString, secondString, thirdString, optionalString)
            }
        }
    }
}
