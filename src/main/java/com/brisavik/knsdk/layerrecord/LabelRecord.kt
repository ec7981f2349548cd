/*
 * A label of a stored geometry layer: its ids, style, level range and offset.
 */
package com.brisavik.knsdk.layerrecord

import io.realm.RealmModel
import io.realm.annotations.RealmClass

@RealmClass
open class LabelRecord(var labelId: Int) : RealmModel {
    var textId: Int = 0
    var styleId: Int = 0
    var minLevel: Int = 0
    var maxLevel: Int = 0
    var offsetX: Float = 0f
    var offsetY: Float = 0f

    constructor() : this(0)
}
