/*
 * Draws one of the renderer's shapes (MapRenderer.primaryShape, secondaryShape).
 */
package com.brisavik.knsdk.drawable

class ShapeDrawer
