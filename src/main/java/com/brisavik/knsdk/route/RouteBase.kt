/*
 * What a parsed link tile holds: its links by id (as strings) and the safety items read with them.
 */
package com.brisavik.knsdk.route

import com.brisavik.knsdk.sectioncamera.SafetyData

open class RouteBase(aData: ByteArray) {
    var linkMap: Map<String, NodeLinkInfo> = emptyMap()
    var safeties: ArrayList<SafetyData> = ArrayList()
}
