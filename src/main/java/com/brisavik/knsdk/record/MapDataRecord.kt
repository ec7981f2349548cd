/*
 * One map data file in the Realm map store: id, version, MD5 and the raw bytes.
 */
package com.brisavik.knsdk.record

import io.realm.RealmModel
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class MapDataRecord(
    @PrimaryKey
    var id: Int,
    var version: Int,
    var md5: String,
    var data: ByteArray?
) : RealmModel {
    constructor() : this(-1, -1, "", null)
}
