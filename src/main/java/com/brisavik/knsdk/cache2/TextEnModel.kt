/*
 * A downloaded English text mesh file as the Realm map store keeps it: id, version, MD5 and the raw bytes.
 */
package com.brisavik.knsdk.cache2

import com.brisavik.knsdk.storage.CacheRecord
import io.realm.RealmModel
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class TextEnModel(
    @PrimaryKey
    override var id: Int,
    override var version: Int,
    override var md5: String,
    override var data: ByteArray?
) : RealmModel, CacheRecord {
    constructor() : this(-1, -1, "", null)
}
