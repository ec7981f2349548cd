/*
 * A POI icon image in the Realm map store: id, version, MD5 and the raw image bytes, with the
 * status the store sets on a refresh.
 */
package com.brisavik.knsdk.record

import io.realm.RealmModel
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class PoiIconRecord(
    @PrimaryKey
    var id: Int,
    @JvmField var version: Int,
    var md5: String,
    var data: ByteArray?
) : RealmModel {
    var status: Int = 0

    constructor() : this(-1, -1, "", null)

    fun setVersion(version: Int) {
        this.version = version
    }
}
