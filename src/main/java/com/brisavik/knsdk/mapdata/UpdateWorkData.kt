/*
 * One update check for a map resource: the key and path it is stored under, the version it
 * requires, the URL that answers with its download URL and MD5, and the record cached for it
 * ("version", "md5" and "data" bytes), or null when nothing is cached yet.
 */
package com.brisavik.knsdk.mapdata

import com.brisavik.knsdk.common.network.http.KNHttpRequestType

data class UpdateWorkData(
    val key: String,
    val path: String,
    val version: Int,
    val url: String,
    val callId: String,
    val requestType: KNHttpRequestType,
    val cachedData: Map<String, Any?>?
)
