/*
 * Realm-stored cache entry implementing CacheRecord, keyed by a primary-key id and holding a
 * version, an md5 string and optional raw bytes.
 */
package com.brisavik.knsdk.cache2

import com.brisavik.knsdk.storage.CacheRecord
import io.realm.RealmModel
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class CachedFile(
    @PrimaryKey
    override var id: Int,
    override var version: Int,
    override var md5: String,
    override var data: ByteArray?
) : RealmModel, CacheRecord {
    // Uses the given id; every other field takes its default value.
    constructor(id: Int) : this(id, -1, "", null)
    /**
     * Realm builds instances through this no-arg constructor, which chains through the Int one, so
     * id and version start at -1.
     */
    constructor() : this(-1)
}
