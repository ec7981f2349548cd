/*
 * Where the parking mesh styles come from: the resolver the loaded style hands in, which turns a
 * spot's or line's style key into its style.
 */
package com.brisavik.knsdk.maploader

object ParkingStyleRegistry {
    interface Resolver {
        fun spotStyle(styleKey: String): Any?

        fun lineStyle(styleKey: String): Any?
    }

    @Volatile
    @JvmField
    var resolver: Resolver? = null
}
