/*
 * The database library the map manager opens its local map store with; the configuration may name
 * one, and the default is taken when it does not.
 */
package com.brisavik.knsdk.config

enum class KNDBLibType(val value: Int) {
    KNDBLibType_SQLite(0);
}

object KNDBLibTypeDefaults {
    fun defaultType(): KNDBLibType = KNDBLibType.KNDBLibType_SQLite
}
