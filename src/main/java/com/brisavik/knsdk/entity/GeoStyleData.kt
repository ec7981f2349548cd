/*
 * A map style record of the map store (Realm): the polygon and line styles of one map style, by
 * record id, with the style file's version and MD5, the background colours (RGBA, day and night)
 * and the style items.
 */
package com.brisavik.knsdk.entity

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class GeoStyleData : RealmObject() {
    @PrimaryKey
    var id: Int = 0
    var version: Int = 0
    var md5: String? = null
    var dayColor: RealmList<Float>? = null
    var nightColor: RealmList<Float>? = null
    var items: RealmList<StyleItem>? = null

    fun version(): Int = version

    fun md5(): String? = md5

    fun backgroundColorDay(): RealmList<Float>? = dayColor

    fun backgroundColorNight(): RealmList<Float>? = nightColor

    fun styleItems(): RealmList<StyleItem>? = items
}
