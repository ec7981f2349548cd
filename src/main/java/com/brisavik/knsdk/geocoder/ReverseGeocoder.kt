/*
 * The SDK's reverse geocoder: the server (host, port, timeout in seconds) that turns a position
 * into its province, city and local names. It asks the server per request, so its loader has
 * nothing to read ahead and reports ready at once.
 */
package com.brisavik.knsdk.geocoder

import android.content.Context

class ReverseGeocoder(val port: Int, val timeout: Int, val host: String) {
    val loader = Loader()

    class Loader {
        fun attach(context: Context, listener: ReverseGeocoderListener) = listener.onLoaded(null)
    }
}
