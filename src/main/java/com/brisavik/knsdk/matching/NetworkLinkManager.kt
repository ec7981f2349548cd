package com.brisavik.knsdk.matching

/**
 * Owner of the road network links around the vehicle: the link server it reads (host, port, path,
 * timeout in seconds, retries) and the latest network matching result that route matching reads.
 */
internal class NetworkLinkManager(
    val host: String,
    val port: Int,
    val path: String,
    val timeout: Int,
    val retryCount: Int
) {
    /** Set by network matching for each fix; null while no link data has been matched. */
    var mapMatchResult: RouteTable? = null

    fun matchingContext(): RouteTable? = mapMatchResult
}
