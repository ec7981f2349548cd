/*
 * The SDK's error: a code such as "C104" and a message. errorWithCode builds one from a server's or
 * a step's code; error() is the SDK's unknown error.
 */
package com.brisavik.knsdk.common.objects

open class KNError(val code: String, val msg: String = "") {
    override fun toString(): String = code
}

fun errorWithCode(code: String, msg: String): KNError = KNError(code, msg)

fun error(): KNError = KNError("C000", "Unknown Error")
