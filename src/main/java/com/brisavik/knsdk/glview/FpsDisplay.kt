/*
 * A frame-rate report a map view is handed (onFps).
 */
package com.brisavik.knsdk.glview

interface FpsDisplay
