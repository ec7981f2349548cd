package com.brisavik.knsdk.matching

import android.app.Application
import com.brisavik.knsdk.KNGetNetworkLinkDir
import com.brisavik.knsdk.KNMakeDirIfNotExist

/**
 * Owner of the road network links around the vehicle: the link server it reads (host, port, path,
 * timeout in seconds, retries), its link tiles, the latest network matching result that route
 * matching reads and the safety items matched along the road ahead.
 */
class NetworkLinkManager(
    val host: String,
    val port: Int,
    val path: String,
    val timeout: Int,
    val retryCount: Int
) {
    /** Set by network matching for each fix; null while no link data has been matched. */
    var mapMatchResult: RouteTable? = null

    fun matchingContext(): RouteTable? = mapMatchResult

    /** The link server's base URL: the host (with its scheme, http when it names none), port and path. */
    val linkUrl: String = (if (host.contains("://")) host else "http://$host") + ":$port/" + path.trim('/')

    /** Road and indoor link tiles, both from the link server, data version 1. */
    val linkDatabase = NetworkLinkCache(linkUrl, 1, linkUrl, 1, 1)

    /** The link tree ahead of the matched link and the safety items matched on it. */
    val safetyMatcher = RouteBuilder(linkDatabase)

    /** Opens the link tiles (their store, made in the SDK's link dir, and the server's attribute files). */
    val connector = LinkConnector()

    inner class LinkConnector {
        /** The listener hears null once the link tiles are ready, or the error. */
        fun attach(context: android.content.Context, listener: NetworkLinkListener) {
            KNMakeDirIfNotExist(KNGetNetworkLinkDir())
            linkDatabase.open(context.applicationContext as Application) { listener.onAttached(it) }
        }
    }
}
