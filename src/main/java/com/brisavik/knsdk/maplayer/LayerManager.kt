/*
 * Holder of the renderer's map layers, handed out by MapRenderer.getLayerManager.
 */
package com.brisavik.knsdk.maplayer

class LayerManager
