/*
 * Reads the SDK's string resources for the renderer.
 */
package com.brisavik.knsdk.resource

import android.content.Context

class ResourceLoader(private val context: Context) {
    fun loadString(id: Int): String? = context.getString(id)
}
