/*
 * Handles the outcome of one Retrofit call for a KNAbsRetrofitClient by retrying,
 * re-authenticating, or delivering bytes or a KNError to the client's callback. Failures and
 * responses share the client's retryCount, so a request is re-sent at most three times before the
 * error is reported, and a 302 redirect resets that count. Retries go back through
 * client.request(url), which is expected to attach this callback to the new call. Errors for
 * request URLs containing client-indicator are kept out of the analytix network error log.
 */
package com.brisavik.knsdk.network

import com.brisavik.knsdk.KNGetUrlForGWServer
import com.brisavik.knsdk.KNLog
import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.analytix.ExceptionLog
import com.brisavik.knsdk.analytix.NetworkErrorLog
import com.brisavik.knsdk.auth.ReauthState
import com.brisavik.knsdk.common.network.analytixlog.KNExceptionHandlingType
import com.brisavik.knsdk.common.network.http.KNAbsRetrofitClient
import com.brisavik.knsdk.common.network.http.KNHttpRequestType
import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.common.objects.errorWithCode
import com.brisavik.knsdk.util.JsonUtils
import java.io.IOException
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class KNRetrofitCallback(val client: KNAbsRetrofitClient, val url: String) :
    Callback<ResponseBody> {

    /**
     * Transport failures arrive here with no HTTP response. A call that was canceled ends
     * silently, with no retry and no callback.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        var stackTrace = ""
        for (el in t.stackTrace) {
            stackTrace += "$el\n"
        }
        if (!call.isCanceled) {
            // The counter lives on the client. With retryCount at 0, 1 or 2 the request is
            // re-sent, and the fourth failure in a row reports C020.
            if (client.retryCount < 3) {
                client.retryCount = client.retryCount + 1
                client.request(url)
            } else {
                // The message includes the throwable's cause when there is one; otherwise the
                // error carries only the code.
                val e = if  (t. cause !=  null ) {
                    KNError("C020", "Network Request Failed - " + t.cause)
                }  else  {
                    KNError("C020")
                }
                if (!client.requestUrl.contains("client-indicator")) {
                    KNSDK.sharedAnalytixLogManager()?.addLog(NetworkErrorLog(t.toString(), client.requestUrl, KNSDK.sharedConnection()?.transId ?: ""))
                }

                client.callback?.let { it(null, e) }
            }
        }
    }

    /**
     * Status handling runs in two passes. The first builds a KNError from a non-200 error body,
     * and the second decides whether to follow a redirect, re-authenticate or retry.
     */
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        var isRetry: Boolean = false
        // 결과를 콜백으로 전달할지 여부
        var isCallback: Boolean = true
        var error: KNError? = null
        var isNullResp = false;
        when (response.code()) {
            200 -> when  (response.body())  {
                null ->  isNullResp =  true
                else -> Unit
            }
            else -> {
                val responseBody: ResponseBody? = response.errorBody()
                val data: ByteArray? = responseBody?.bytes()
                val json: JSONObject? =  data?.let  { if  (responseBody  !=  null ) JsonUtils.toJsonObject( it )  else  null }
                // The server's error_code and message fields become the KNError. When no JSON
                // object was obtained, the status code goes into a generic C020 message instead,
                // so a 500 gives "Network Request Failed - 500".
                val errorCode: String? = json?.optString("error_code")?.takeIf { it.isNotEmpty() }
                val message = json?.optString("message", "")
                if  (errorCode  !=  null ) {
                    error = errorWithCode(errorCode, message ?: "")
                }  else  {
                    error = KNError("C020" , "Network Request Failed - " + response. code())
                }
            }
        }

        if (isNullResp) {
            ExceptionLog(KNExceptionHandlingType.KNAbsRetrofitClientResponseNull, response.code().toString(), KNSDK.sharedConnection()?.transId ?: "")
        }

        when (response.code()) {
            302 -> {
                val locationUrl = response.headers()["location"]
                if  (locationUrl. isNullOrEmpty ())  {
                    isRetry =  false
                }  else  {
                    // Later requests use the Location URL. retryCount is reset so the redirect
                    // does not use up retries; the increment below then sets it to 1.
                    client.requestUrl = locationUrl
                    client.retryCount = 0
                    isRetry =  true
                }
            }
            401 -> {
                // A 401 on the login endpoint itself is not re-authenticated, so its error goes
                // straight to the callback.
                if (client.requestUrl == KNGetUrlForGWServer("api/v2/sdk-login")) {
                    isRetry = false
                } else {
                    // 재인증 진행중 확인/처리.
                    if (!ReauthState.isReauthenticating.get()) {
                        ReauthState.startReauth()
                    }

                    val certification = KNSDK.certification
                    if (certification != null) {
                        // The request is re-sent only after reauthentication completes. If there
                        // is no certification object, nothing is re-sent.
                        certification.reauthenticate {
                            KNLog("==> 재인증 후 재요청")
                            client.request(url)
                        }
                    }
                    // The caller is not notified now, because the result arrives through the
                    // re-sent request. The body is still closed below.
                    isCallback = false
                }
            }

            // 패킷 서버의 게이트웨이 오류일 경우에는 재요청을 시도한다.
            502, 503,
            504 -> {
                // Gateway errors are retried only for packet requests; other request types report
                // the parsed error.
                isRetry = client.requestType == KNHttpRequestType.KNHttpRequestType_Packet
            }
            else -> Unit
        }

        // Retries stop once retryCount reaches 3. After that, the last error or the body goes to
        // the callback.
        if (isRetry && client.retryCount < 3) {
            client.retryCount = client.retryCount + 1
            client.request(url)
        } else {
            if ((error != null) && !client.requestUrl.contains("client-indicator")) {
                KNSDK.sharedAnalytixLogManager()?.addLog(NetworkErrorLog(error.toString() + " - " + error.msg + "}", client.requestUrl, KNSDK.sharedConnection()?.transId ?: ""))
            }

            if (isCallback) {
                try {
                    // The body is read fully into bytes here. For non-200 responses body() is
                    // null, so the callback gets null bytes together with the error.
                    client.callback?.invoke(response.body()?.bytes(), error)
                } catch (e: IOException) {
                    // If reading the body throws, the callback gets no bytes and a generic C020
                    // error, and finally still closes the body.
                    client.callback?.invoke(null, KNError("C020", "Network Request Failed"))
                } finally {
                   response.body()?.close()
                }
            } else {
                response.body()?.close()
            }
        }
    }
}
