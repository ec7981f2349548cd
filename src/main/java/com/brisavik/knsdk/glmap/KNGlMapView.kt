/*
 * The map view drawn through the SDK's own GL map path: the control manager lets it draw indoor
 * routes while paused and opens its zoom range wider (an upper bound of 5000 becomes 9999).
 */
package com.brisavik.knsdk.glmap

import android.content.Context
import android.util.AttributeSet
import com.brisavik.knsdk.map.knmapview.KNMapView

open class KNGlMapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    KNMapView(context, attrs)
