/*
 * Turns the compressed atlases in BitmapAtlas.bitmaps into OpenGL ES 3.0 textures on demand and
 * keeps one texture name per atlas index, so each atlas is uploaded at most once per instance.
 */
package com.brisavik.knsdk.atlas

import android.opengl.GLES30
import java.nio.ByteBuffer

class TextureUploader {
    /**
     * Atlas index to GL texture name; a plain HashMap, so calls belong on the one thread that owns
     * the GL context.
     */
    val textureIds = HashMap<Int, Int>()

    fun getTexture(bitmapId: Int): Int? {
        textureIds[bitmapId]?.let {
            return it
        }

        // Null while no atlas with this index has been compressed or loaded; nothing is cached
        // then, so a later call tries again.
        val compressedBitmap = BitmapAtlas.bitmaps[bitmapId] ?: return null

        val textureIdArr = IntArray(1)

        GLES30.glGenTextures(1, textureIdArr, 0)

        val textureId = textureIdArr[0]
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId)

        GLES30.glTexParameteri(
            GLES30.GL_TEXTURE_2D,
            GLES30.GL_TEXTURE_MAG_FILTER,
            GLES30.GL_LINEAR
        )

        GLES30.glTexParameteri(
            GLES30.GL_TEXTURE_2D,
            GLES30.GL_TEXTURE_MIN_FILTER,
            GLES30.GL_LINEAR
        )

        GLES30.glTexParameteri(
            GLES30.GL_TEXTURE_2D,
            GLES30.GL_TEXTURE_WRAP_S,
            GLES30.GL_CLAMP_TO_EDGE
        )

        GLES30.glTexParameteri(
            GLES30.GL_TEXTURE_2D,
            GLES30.GL_TEXTURE_WRAP_T,
            GLES30.GL_CLAMP_TO_EDGE
        )

        val buffer = ByteBuffer.wrap(compressedBitmap.data)
        // Uploads the data as mip level 0, using the linear filtering and edge clamping set above;
        // the image size is the full data length.
        GLES30.glCompressedTexImage2D(
            GLES30.GL_TEXTURE_2D,
            0,
            compressedBitmap.internalFormat,
            compressedBitmap.imgWidth,
            compressedBitmap.imgHeight,
            0,
            buffer.capacity(),
            buffer
        )

        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0)

        return textureId.also {
            textureIds[bitmapId] = it
        }
    }
}
