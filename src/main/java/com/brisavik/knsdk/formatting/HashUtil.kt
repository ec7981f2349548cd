package com.brisavik.knsdk.formatting

/** One step of a field-by-field hash: adds the value to the running result and multiplies. */
object HashUtil {
    @JvmStatic
    fun combine(value: Int, result: Int, multiplier: Int): Int = (value + result) * multiplier
}
