/*
 * One style of a style record: the layer (or text style) id it is for and the style as written in
 * the style file (StyleConverter reads it).
 */
package com.brisavik.knsdk.entity

import io.realm.RealmObject

open class StyleItem : RealmObject() {
    var key: Int = 0
    var value: String? = null

    fun key(): Int = key

    fun value(): String? = value
}
