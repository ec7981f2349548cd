/*
 * The renderer's frame scheduler slot (MapRenderer.frameScheduler). The renderer paces its
 * frames itself with FrameClock; nothing is scheduled through this type yet.
 */
package com.brisavik.knsdk.gl

class FrameScheduler
