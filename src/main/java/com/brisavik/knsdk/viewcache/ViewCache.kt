/*
 * Keeps one inflated view a marker layout, so markers drawn from the same layout reuse it: the
 * caller fills it, measures it and draws it into a bitmap before asking again.
 */
package com.brisavik.knsdk.viewcache

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import java.lang.ref.WeakReference

internal object ViewCache {
    private val views = HashMap<Int, WeakReference<View>>()

    fun getView(context: Context, layoutId: Int): View =
        views[layoutId]?.get()?.takeIf { it.context === context }
            ?: LayoutInflater.from(context).inflate(layoutId, null, false)
                .also { views[layoutId] = WeakReference(it) }
}
