/*
 * Wraps an Android Bitmap as one OpenGL ES 2.0 texture. upload creates the GL name, sets filtering
 * and wrap mode, copies the bitmap in and then unbinds; deleteTexture frees that name. Upload and
 * delete must run on the thread that holds the GL context, while recycle frees only the bitmap's
 * memory.
 */
package com.brisavik.knsdk.cache

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLUtils

class Texture @JvmOverloads constructor(val bitmap: Bitmap, private val repeat: Boolean = false) {

    /**
     * Captured once at construction, so a bitmap recycled later keeps its original size; a bitmap
     * already recycled yields (-1, -1).
     */
    val size = if (!bitmap.isRecycled) Pair(bitmap.width, bitmap.height) else Pair(-1, -1)

    val isRecycled: Boolean get() = bitmap.isRecycled

    /**
     * Holds the single GL name written by upload; deleteTexture sets it back to zero.
     */
    val textureIds = IntArray(1)

    fun recycle() {
        if (!this.isRecycled) this.bitmap.recycle()
    }

    fun upload(mipmap: Boolean) {
        GLES20.glGenTextures(1, textureIds, 0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0])

        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MAG_FILTER,
            if (mipmap) GLES20.GL_LINEAR else GLES20.GL_NEAREST
        )
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MIN_FILTER,
            if (!mipmap) GLES20.GL_NEAREST else GLES20.GL_LINEAR_MIPMAP_LINEAR
        )
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_WRAP_S,
            if (repeat) GLES20.GL_REPEAT else GLES20.GL_CLAMP_TO_EDGE
        )
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_WRAP_T,
            if (!repeat) GLES20.GL_CLAMP_TO_EDGE else GLES20.GL_REPEAT
        )

        // Copies the bitmap into level 0, so the bitmap must not be recycled before upload runs.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D)

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
    }

    fun deleteTexture() {
        GLES20.glDeleteTextures(1, textureIds, 0)
        textureIds[0] = 0
    }
}
