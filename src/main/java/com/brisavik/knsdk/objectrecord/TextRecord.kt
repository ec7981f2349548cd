/*
 * A map text of a stored text layer: its position (two floats), names, reference id and rotation;
 * a null reference id or rotation means none.
 */
package com.brisavik.knsdk.objectrecord

import io.realm.RealmList
import io.realm.RealmModel
import io.realm.annotations.RealmClass

@RealmClass
open class TextRecord(
    var position: ByteArray?,
    var names: RealmList<String>?,
    var referenceId: Long?,
    var rotation: Float?
) : RealmModel {
    constructor() : this(null, null, null, null)
}
