/*
 * One layer of a stored geometry mesh: layer id, style id, its arcs, its labels and its extent
 * (two corners as four floats).
 */
package com.brisavik.knsdk.layerrecord

import com.brisavik.knsdk.objectrecord.ArcRecord
import io.realm.RealmList
import io.realm.RealmModel
import io.realm.annotations.RealmClass

@RealmClass
open class LayerRecord(
    var id: Int,
    var styleId: Int,
    var arcs: RealmList<ArcRecord>?,
    var labels: RealmList<LabelRecord>?,
    var extent: ByteArray?
) : RealmModel {
    constructor() : this(0, 0, null, null, null)
}
