/*
 * A traffic mesh in the Realm map store: id, version, MD5 (hash), bounds, its link objects and the
 * mesh's extra bytes, with the status the store sets on a refresh.
 */
package com.brisavik.knsdk.table

import com.brisavik.knsdk.objectrecord.ObjectRecord
import com.brisavik.knsdk.record.BoundsRecord
import io.realm.RealmList
import io.realm.RealmModel
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class TrafficRecord(
    @PrimaryKey
    var id: Int,
    @JvmField var version: Int,
    var md5: String,
    var bounds: BoundsRecord?,
    var objects: RealmList<ObjectRecord>?,
    var extraData: ByteArray?
) : RealmModel {
    var status: Int = 0

    constructor() : this(-1, -1, "", null, null, null)

    fun setVersion(version: Int) {
        this.version = version
    }
}
