package com.brisavik.knsdk.map.uicustomsupport.renewal.theme.base

/** The array, or an empty one for null (GLToColor compares colour arrays that may be missing). */
internal fun FloatArray?.orEmpty(): FloatArray = this ?: FloatArray(0)
