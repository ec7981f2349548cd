/*
 * Marks the renderer that a map surface draws through (MapRenderer); the GL callbacks themselves
 * come from GLSurfaceView.Renderer.
 */
package com.brisavik.knsdk.surface

interface SurfaceRenderCallback
