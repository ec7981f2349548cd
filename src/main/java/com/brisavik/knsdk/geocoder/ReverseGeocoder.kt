/*
 * The SDK's reverse geocoder: the server (host, port, timeout in seconds) that turns a position
 * (KATEC x, y) into its province, city and local names. It asks the server per request
 * (GET /geocode?x=&y=, a JSON object with province, city and local), so its loader has nothing to
 * read ahead and reports ready at once.
 */
package com.brisavik.knsdk.geocoder

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.common.objects.errorWithCode
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.coroutine.AppDispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class ReverseGeocoder(val port: Int, val timeout: Int, val host: String) {
    val loader = Loader()

    class Loader {
        fun attach(context: Context, listener: ReverseGeocoderListener) = listener.onLoaded(null)
    }

    /** [completion] gets, on the main thread, the error or the answer (the position, province, city, local). */
    fun reverseGeocode(pos: IntPoint, completion: (KNError?, IntPoint, String?, String?, String?) -> Unit) {
        CoroutineScope(AppDispatchers.getDispatcher()).launch {
            var connection: HttpURLConnection? = null
            val result = try {
                connection = URL("http://$host:$port/geocode?x=${pos.x}&y=${pos.y}").openConnection() as HttpURLConnection
                connection.connectTimeout = timeout * 1000
                connection.readTimeout = timeout * 1000
                JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            } catch (e: Exception) {
                connection?.disconnect()
                null
            }
            Handler(Looper.getMainLooper()).post {
                if (result == null) completion(errorWithCode("C110", "C110 ,\n cause by: reverse geocode failed"), pos, null, null, null)
                else completion(null, pos, result.optString("province"), result.optString("city"), result.optString("local"))
            }
        }
    }
}
