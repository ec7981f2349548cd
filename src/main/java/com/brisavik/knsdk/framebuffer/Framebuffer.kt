/*
 * Holds the GL names for one framebuffer and its renderbuffer and texture, each in a one-slot
 * buffer. bind makes it the draw target, and DefaultFramebuffer.unbind restores the default
 * framebuffer.
 */
package com.brisavik.knsdk.framebuffer

import android.opengl.GLES30
import java.nio.IntBuffer

internal class Framebuffer {

    val framebufferIds = IntBuffer.allocate(1)
    val renderbufferIds = IntBuffer.allocate(1)
    val textureIds = IntBuffer.allocate(1)

    fun bind() {
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, framebufferIds.get(0))
    }

    object DefaultFramebuffer {
        @JvmStatic
        fun unbind() {
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0)
        }
    }
}
