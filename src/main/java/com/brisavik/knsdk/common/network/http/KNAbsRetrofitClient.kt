/*
 * Sends one KNHttpRequest through Retrofit/OkHttp and hands its outcome to KNRetrofitCallback,
 * which retries, follows a redirect (so OkHttp itself follows none) or re-authenticates, then calls
 * back with the answer's bytes or an error. A path that is not absolute is taken on the map
 * server's URL of the configuration. requestUrl is where the next try goes (a redirect replaces it).
 */
package com.brisavik.knsdk.common.network.http

import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.network.KNRetrofitCallback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Url
import java.util.concurrent.TimeUnit

open class KNAbsRetrofitClient(
    private val httpRequest: KNHttpRequest,
    private val method: String,
) {
    interface Service {
        @GET
        fun get(@Url url: String, @HeaderMap headers: Map<String, String>): Call<ResponseBody>

        @POST
        fun post(@Url url: String, @HeaderMap headers: Map<String, String>, @Body body: RequestBody): Call<ResponseBody>
    }

    var requestUrl: String = resolve(httpRequest.url)
    val requestType: KNHttpRequestType = httpRequest.requestType
    var retryCount = 0
    var callback: ((ByteArray?, KNError?) -> Unit)? = { data, error -> httpRequest.deliver(data, error) }

    /** Sends (again) the request first made for [url], to requestUrl. */
    open fun request(url: String) {
        val headers = httpRequest.headers ?: emptyMap()
        val call = if (method == "POST") {
            val bytes = (httpRequest.params as? ByteArray) ?: httpRequest.params?.toString()?.toByteArray() ?: ByteArray(0)
            val body = bytes.toRequestBody("application/octet-stream".toMediaTypeOrNull())
            service.post(requestUrl, headers, body)
        } else {
            service.get(requestUrl, headers)
        }
        call.enqueue(KNRetrofitCallback(this, url))
    }

    companion object {
        private val okHttp: OkHttpClient = OkHttpClient.Builder()
            .followRedirects(false)
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()

        private val service: Service = Retrofit.Builder()
            .baseUrl("http://localhost/")
            .client(okHttp)
            .build()
            .create(Service::class.java)

        private fun resolve(url: String): String =
            if (url.startsWith("http://") || url.startsWith("https://")) url
            else (KNSDK.configuration?.mapServerUrl ?: "").trimEnd('/') + "/" + url.trimStart('/')

        /** Sends [request] with [method]; the answer reaches the request's listener or callback. */
        fun request(request: KNHttpRequest, method: String, sync: Boolean, useLoadCache: Boolean, priority: Int) {
            val client = KNAbsRetrofitClient(request, method)
            client.request(request.url)
        }
    }
}
