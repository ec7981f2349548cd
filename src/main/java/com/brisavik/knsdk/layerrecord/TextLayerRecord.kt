/*
 * A text layer of a stored text mesh: its id, its texts and whether it is shown.
 */
package com.brisavik.knsdk.layerrecord

import com.brisavik.knsdk.objectrecord.TextRecord
import io.realm.RealmList
import io.realm.RealmModel
import io.realm.annotations.RealmClass

@RealmClass
open class TextLayerRecord(
    var id: Int,
    var texts: RealmList<TextRecord>?,
    var visible: Boolean
) : RealmModel {
    constructor() : this(0, null, false)
}
