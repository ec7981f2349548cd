/*
 * Compiles and links the GL shader program of the layer renderer. A shader or program that fails
 * is deleted and 0 returned, so the caller can stop before it uses the program.
 */
package com.brisavik.knsdk.label

import android.opengl.GLES20
import android.util.Log

object ShaderCompiler {
    private const val TAG = "ShaderCompiler"

    /** The shader's id, or 0 when it does not compile. */
    @JvmStatic
    fun compileShader(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        if (shader == 0) return 0
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        val status = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
        if (status[0] == 0) {
            Log.e(TAG, "compile: " + GLES20.glGetShaderInfoLog(shader))
            GLES20.glDeleteShader(shader)
            return 0
        }
        return shader
    }

    /** The program's id, or 0 when either shader is missing or linking fails. */
    @JvmStatic
    fun linkProgram(vertexShader: Int, fragmentShader: Int): Int {
        if (vertexShader == 0 || fragmentShader == 0) return 0
        val program = GLES20.glCreateProgram()
        if (program == 0) return 0
        GLES20.glAttachShader(program, vertexShader)
        GLES20.glAttachShader(program, fragmentShader)
        GLES20.glLinkProgram(program)
        val status = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
        if (status[0] == 0) {
            Log.e(TAG, "link: " + GLES20.glGetProgramInfoLog(program))
            GLES20.glDeleteProgram(program)
            return 0
        }
        return program
    }

    /** Whether the program can run in the current GL state; a failure is logged. */
    @JvmStatic
    fun validateProgram(program: Int): Boolean {
        GLES20.glValidateProgram(program)
        val status = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_VALIDATE_STATUS, status, 0)
        if (status[0] == 0) Log.w(TAG, "validate: " + GLES20.glGetProgramInfoLog(program))
        return status[0] != 0
    }
}
