/*
 * Fetches map data from a StubServer running knmap_server.py through the SDK's HTTP layer. A mesh
 * request for an old version follows the server's redirect and returns bytes whose MD5 matches the
 * version list. A missing mesh comes back as an SDK error. An offline file download through
 * HttpClientHolder reports its progress in bytes.
 */
package com.brisavik.knsdk.network

import com.brisavik.knsdk.KN_MAP_MESH_GEOMETRY_PATH
import com.brisavik.knsdk.common.network.http.KNAbsRetrofitClient
import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.download.FileDownloadInfo
import com.brisavik.knsdk.startSdk
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kr.velvabex.cluster.carbook.StubServer

@RunWith(RobolectricTestRunner::class)
class MapDataFetchTest {
    /**
     * Sends one GET packet request and blocks for up to 20 seconds on its callback. If the
     * callback never arrives the pair stays null to null, so a timeout surfaces later as a
     * null-data failure.
     */
    private fun fetch(path: String): Pair<ByteArray?, KNError?> {
        val latch = CountDownLatch(1)
        var result: Pair<ByteArray?, KNError?> = null to null
        KNAbsRetrofitClient.request(RequestFactory.createPacketRequest(path, null) { data, error ->
            result = data to error
            latch.countDown()
        }, "GET", false, false, 0)
        latch.await(20, TimeUnit.SECONDS)
        return result
    }

    @Test
    fun meshComesFromTheMapServerFollowingARedirectAndMatchesItsMd5() {
        StubServer("knmap_server.py").use { server ->
            val base = server.baseUrl
            startSdk(server)
            // The MD5 to expect is the one listed for version 3 in the server's version list.
            val md5 = JSONObject(URL("$base/map/versions").readText()).getJSONObject(KN_MAP_MESH_GEOMETRY_PATH(1, 3914, 3)).getString("md5")

            // version 1 is out of date: the server redirects to version 3, which the client follows
            val (data, error) = fetch(KN_MAP_MESH_GEOMETRY_PATH(1, 3914, 1))
            assertNull(error)
            // The digest is written as lowercase hex, two digits per byte, so it can be compared
            // with the listed string.
            assertEquals(md5, MessageDigest.getInstance("MD5").digest(data!!).joinToString("") { "%02x".format(it) })

            // a mesh the server doesn't have: a 404 comes back as the SDK's network error
            assertEquals("C020", fetch(KN_MAP_MESH_GEOMETRY_PATH(9, 1, 3)).second?.code)
        }
    }

    @Test
    fun offlineFileDownloadReportsTheBytesReadSoFar() {
        StubServer("knmap_server.py").use { server ->
            val base = server.baseUrl
            val entry = org.json.JSONArray(URL("$base/map/download/list/1").readText()).getJSONObject(0)
            val size = entry.getLong("size")
            val reported = ArrayList<Long>()
            val progress = FileDownloadInfo()
            val holder = HttpClientHolder(entry.getString("url"), { error, info -> if (error == null) reported.add(info!!.downloadedBytes) }, FileDownloadInfo(), 0L, progress)

            // The body is read through holder.client. Afterwards, both the progress object and the
            // last callback must report the full size from the listing.
            val response = holder.client.newCall(Request.Builder().url(entry.getString("url")).build()).execute()
            val bytes = response.body!!.bytes()
            val md5 = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

            assertEquals(response.header("md5"), md5)
            assertEquals(size, progress.downloadedBytes)
            assertEquals(size, reported.last())
        }
    }
}
