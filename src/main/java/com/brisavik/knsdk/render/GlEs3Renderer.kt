/*
 * Marks a map renderer that draws with OpenGL ES 3: KNBaseMapView asks for an ES 3 context for it
 * and an ES 2 context for every other renderer.
 */
package com.brisavik.knsdk.render

interface GlEs3Renderer
