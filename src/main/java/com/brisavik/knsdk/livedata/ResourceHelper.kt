/*
 * Resource helpers: a dp-to-pixel conversion scaled by a configurable ratio, and a drawable lookup
 * by name through the shared bitmap cache.
 */
package com.brisavik.knsdk.livedata

import android.content.Context
import android.graphics.Bitmap
import android.util.TypedValue
import com.brisavik.knsdk.R
import com.brisavik.knsdk.navistate.NaviStateHolder

internal fun Context.dpToPx(dp: Float): Int {
    // A ratio string that is not numeric falls back to 1. With ratio 1.5 and density 2, 10 dp
    // becomes 30 px, truncated to an Int.
    val value = resources.getString(R.string.dp_magnification_ratio).toFloatOrNull() ?: 1f
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp * value, resources.displayMetrics).toInt()
}

internal fun Context.loadDrawableBitmap(resName: String): Bitmap? {
    val identifier = resources.getIdentifier(resName, "drawable", packageName)
    // Any exception raised while decoding or caching the bitmap becomes null.
    return try {
        NaviStateHolder.bitmapCache.getBitmap(resources, identifier)
    } catch (e: Exception) {
        null
    }
}

/** The same helpers called as ResourceHelper.xxx(context, ...). */
internal object ResourceHelper {
    fun dpToPx(context: Context, dp: Float): Int = context.dpToPx(dp)
    fun loadDrawableBitmap(context: Context, resName: String): Bitmap? = context.loadDrawableBitmap(resName)
}
