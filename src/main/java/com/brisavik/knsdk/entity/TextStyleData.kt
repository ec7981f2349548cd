/*
 * A text style record of the map store (Realm): the label styles of one map style, by record id,
 * with the style file's version and MD5 and the style items.
 */
package com.brisavik.knsdk.entity

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class TextStyleData : RealmObject() {
    @PrimaryKey
    var id: Int = 0
    var version: Int = 0
    var md5: String? = null
    var items: RealmList<StyleItem>? = null

    fun version(): Int = version

    fun md5(): String? = md5

    fun styleItems(): RealmList<StyleItem>? = items
}
