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

    /** Readies the local road link store (the SDK's link dir) that the link tiles are kept in. */
    val connector = LinkConnector()

    class LinkConnector {
        fun attach(context: android.content.Context, listener: NetworkLinkListener) {
            val dir = java.io.File(com.brisavik.knsdk.KNGetNetworkLinkDir())
            listener.onAttached(if (dir.isDirectory || dir.mkdirs()) null
                else com.brisavik.knsdk.common.objects.errorWithCode("C110", "C110 ,\n cause by: can't make $dir"))
        }
    }
}
