/*
 * Reports whether the app's external files directory has strictly more free bytes than requested,
 * computed as block size times available blocks. A missing directory or a StatFs failure yields
 * false.
 */
package com.brisavik.knsdk.actor

import android.os.StatFs
import com.brisavik.knsdk.KNSDK

object StorageUtils {
    fun hasEnoughStorage(bytes: Long): Boolean {
        var available = false
        KNSDK.appContext.getExternalFilesDir(null)?.absolutePath?.let { path ->
            try {
                val stat = StatFs(path)
                val free = stat.blockSizeLong * stat.availableBlocksLong
                available = free > bytes
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
        }
        return available
    }
}
