package com.brisavik.knsdk.map.knmapview.idl

/** Set on the renderer to hear of clicks on overlay objects. */
interface OnKNMapOverlayObjectClickListener
