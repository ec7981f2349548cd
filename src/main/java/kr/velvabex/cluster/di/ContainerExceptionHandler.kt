/*
 * Acts as a coroutine exception handler that logs uncaught exceptions at error level under the
 * "AppContainer" tag without rethrowing them.
 */
package kr.velvabex.cluster.di

import android.util.Log
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * appScope 자식 코루틴에서 처리되지 않은 예외를 로그로 남긴다.
 */
internal class ContainerExceptionHandler(key: CoroutineExceptionHandler.Key) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    /**
     * The context argument is ignored; only the throwable is logged.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Log.e("AppContainer", "appScope 처리되지 않은 예외", exception)
    }
}
