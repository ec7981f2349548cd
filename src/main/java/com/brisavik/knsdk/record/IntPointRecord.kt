/*
 * A map point (integer map coordinates) as the Realm map store keeps it inside a bounds record.
 */
package com.brisavik.knsdk.record

import io.realm.RealmModel
import io.realm.annotations.RealmClass

@RealmClass
open class IntPointRecord(var x: Int, var y: Int) : RealmModel {
    constructor() : this(0, 0)
}
