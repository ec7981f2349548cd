/*
 * The answer to a map data fetch: the error (null on success), the bytes, and the version and MD5
 * the server sent with them.
 */
package com.brisavik.knsdk.actor

import com.brisavik.knsdk.common.objects.KNError

class MapResponse(val error: KNError?, val data: ByteArray?, val version: Int, val md5: String?)
