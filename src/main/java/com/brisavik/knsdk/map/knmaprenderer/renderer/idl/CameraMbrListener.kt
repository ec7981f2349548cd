package com.brisavik.knsdk.map.knmaprenderer.renderer.idl

/** Set on the control manager (cameraListener) to follow the camera's map bounds. */
interface CameraMbrListener
