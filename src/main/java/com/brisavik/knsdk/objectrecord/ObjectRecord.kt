/*
 * A traffic link of a stored traffic mesh: link id, node id and its packed index ints (type,
 * start, end and both offsets).
 */
package com.brisavik.knsdk.objectrecord

import io.realm.RealmModel
import io.realm.annotations.RealmClass

@RealmClass
open class ObjectRecord(var linkId: Int, var nodeId: Int, var indices: ByteArray?) : RealmModel {
    constructor() : this(0, 0, null)
}
