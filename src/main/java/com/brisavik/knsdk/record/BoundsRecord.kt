/*
 * A mesh's bounding box (its min and max corners) as the Realm map store keeps it.
 */
package com.brisavik.knsdk.record

import io.realm.RealmModel
import io.realm.annotations.RealmClass

@RealmClass
open class BoundsRecord(var min: IntPointRecord?, var max: IntPointRecord?) : RealmModel {
    constructor() : this(null, null)
}
