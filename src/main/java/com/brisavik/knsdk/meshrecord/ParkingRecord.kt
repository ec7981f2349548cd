/*
 * A parking lot mesh in the Realm map store: id, version, MD5 and the raw bytes.
 */
package com.brisavik.knsdk.meshrecord

import io.realm.RealmModel
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class ParkingRecord(
    @PrimaryKey
    var id: Int,
    @JvmField var version: Int,
    var md5: String,
    var data: ByteArray?
) : RealmModel {
    constructor() : this(-1, -1, "", null)

    fun setVersion(version: Int) {
        this.version = version
    }
}
