/*
 * A point object of a stored layer: its radius and its center (two floats, x then y).
 */
package com.brisavik.knsdk.objectrecord

import io.realm.RealmModel
import io.realm.annotations.RealmClass

@RealmClass
open class ArcRecord(var radius: Float, var center: ByteArray?) : RealmModel {
    constructor() : this(0f, null)
}
