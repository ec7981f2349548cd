/*
 * What a parsed link tile holds: its links by id (as strings) and the safety items read with them.
 * LinkIndex is the name the link cache and path search give a parsed tile; ParsedRouteData the name
 * the cache's load task gives a parsed road tile.
 */
package com.brisavik.knsdk.route

import com.brisavik.knsdk.sectioncamera.SafetyData

open class RouteBase(aData: ByteArray) {
    var linkMap: Map<String, NodeLinkInfo> = emptyMap()
    var safeties: ArrayList<SafetyData> = ArrayList()

    val links: Map<String, NodeLinkInfo> get() = linkMap
    fun links(): Map<String, NodeLinkInfo> = linkMap
    fun linkMap(): Map<String, NodeLinkInfo> = linkMap
}

typealias LinkIndex = RouteBase
typealias ParsedRouteData = RouteParser
