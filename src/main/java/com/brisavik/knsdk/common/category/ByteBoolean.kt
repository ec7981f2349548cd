/*
 * A byte read as a flag: any value other than 0 is true.
 */
package com.brisavik.knsdk.common.category

fun toBoolean(value: Int): Boolean = value != 0

@JvmName("intToBoolean")
fun Int.toBoolean(): Boolean = this != 0

/** A flag as the byte the logs carry: 1 for true, 0 for false. */
fun Boolean.toByte(): Byte = if (this) 1 else 0
