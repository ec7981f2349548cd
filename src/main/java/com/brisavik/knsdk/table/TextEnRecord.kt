/*
 * A text mesh of the English map texts in the Realm map store: id, version, MD5 (hash), bounds,
 * its layers and text layers, with the status the store sets on a refresh.
 */
package com.brisavik.knsdk.table

import com.brisavik.knsdk.layerrecord.TextLayerRecord
import com.brisavik.knsdk.record.BoundsRecord
import io.realm.RealmList
import io.realm.RealmModel
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class TextEnRecord(
    @PrimaryKey
    var id: Int,
    @JvmField var version: Int,
    var md5: String,
    var bounds: BoundsRecord?,
    var layers: RealmList<TextLayerRecord>?,
    var textLayers: RealmList<TextLayerRecord>?
) : RealmModel {
    var status: Int = 0

    constructor() : this(-1, -1, "", null, null, null)

    fun setVersion(version: Int) {
        this.version = version
    }
}
