/*
 * A geometry mesh in the Realm map store: id, version, MD5 (hash), its bounds and its layers, with
 * the status the store sets on a refresh.
 */
package com.brisavik.knsdk.table

import com.brisavik.knsdk.layerrecord.LayerRecord
import com.brisavik.knsdk.record.BoundsRecord
import io.realm.RealmList
import io.realm.RealmModel
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class GeometryRecord(
    @PrimaryKey
    var id: Int,
    @JvmField var version: Int,
    var md5: String,
    var bounds: BoundsRecord?,
    var layers: RealmList<LayerRecord>?
) : RealmModel {
    var status: Int = 0

    constructor() : this(-1, -1, "", null, null)

    fun setVersion(version: Int) {
        this.version = version
    }
}
