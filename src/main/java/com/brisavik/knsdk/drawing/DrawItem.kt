/*
 * An item of the renderer's draw list (MapRenderer.drawItems).
 */
package com.brisavik.knsdk.drawing

class DrawItem
